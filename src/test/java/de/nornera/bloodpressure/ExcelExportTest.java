/*
 * Checks MainActivity's Excel export. At the default SDK level the export asks for a target
 * document and writes a workbook whose first sheet has a title row and one row per entry, oldest
 * first. The Sys, Dia and pulse-pressure cells are filled in band colours, and the document's
 * stream is closed afterwards. Below Android 13 the export writes blood.xls to the documents
 * folder and offers to open it through the file provider. AsyncTasks run inline, so each file is
 * complete before it is read back.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcelExportTest {

    /**
     * Colour resources in band order, from index 0 optimal to 5 stage3; band b uses palette slot
     * 10 + b.
     */
    private static final int[] BANDS = {R.color.optimal, R.color.normal, R.color.highnormal, R.color.stage1, R.color.stage2, R.color.stage3};

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInsideExecute() {
        // Runs every AsyncTask's background work on the calling thread, so the export has finished
        // when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is shared by the whole process, so it is set back to 35 after each test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void excelExportWritesHeaderAndColouredRowsOldestFirst() throws Exception {
        // The entries are added out of date order, so the sheet's order shows that the export
        // sorts by date. The last entry has no weight (-1) but has a comment.
        Diary.add("2026-03-03T21:45:00", 185, 101, 72, -1, "after sport");
        Diary.add("2026-03-01T08:00:00", 135, 87, 60, 72.5, "");
        Diary.add("2026-02-28T07:30:00", 118, 78, 55, 70, "");
        Diary.add("2026-03-02T12:00:00", 165, 92, 66, 71, "");
        MainActivity activity = Diary.startMain().get();

        shadowOf(activity).clickMenuItem(R.id.action_excel);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 123 is the request code the activity uses for the document picker.
        assertEquals(123, picker.requestCode);
        File xls = new File(app.getFilesDir(), "export.xls");
        // A file URI makes the content resolver write a real file that can be read back.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        Diary.idle();

        try (InputStream in = Files.newInputStream(xls.toPath()); HSSFWorkbook wb = new HSSFWorkbook(in)) {
            HSSFSheet sheet = wb.getSheetAt(0);
            // Seven columns: date, Sys, Dia, pulse pressure, pulse, weight and comment.
            String[] titles = {app.getString(R.string.date), "Sys", "Dia", app.getString(R.string.pp),
                    app.getString(R.string.pulse), app.getString(R.string.weight), app.getString(R.string.comment)};
            for (int c = 0; c < titles.length; c++) {
                assertEquals(titles[c], sheet.getRow(0).getCell(c).getStringCellValue());
            }
            // A last row index of 4 means the title row plus four entries.
            assertEquals(4, sheet.getLastRowNum());

            String[] dates = {"2026-02-28T07:30:00", "2026-03-01T08:00:00", "2026-03-02T12:00:00", "2026-03-03T21:45:00"};
            // Pulse pressure is Sys minus Dia: 118 - 78 = 40 and 185 - 101 = 84.
            int[][] values = {{118, 78, 40, 55}, {135, 87, 48, 60}, {165, 92, 73, 66}, {185, 101, 84, 72}};
            // Band of the Sys, Dia and pulse pressure cells: 0 optimal .. 5 stage3.
            int[][] bands = {{0, 0, 0}, {2, 2, 1}, {4, 3, 3}, {5, 4, 4}};
            SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            for (int r = 0; r < 4; r++) {
                HSSFRow row = sheet.getRow(r + 1);
                // The date must be a formatted date cell, not text; it is checked by formatting it
                // back into the database form.
                assertTrue(DateUtil.isCellDateFormatted(row.getCell(0)));
                assertEquals(dates[r], db.format(row.getCell(0).getDateCellValue()));
                for (int c = 0; c < 4; c++) {
                    assertEquals(values[r][c], row.getCell(c + 1).getNumericCellValue(), 0);
                }
                for (int c = 0; c < 3; c++) {
                    short index = row.getCell(c + 1).getCellStyle().getFillForegroundColor();
                    // Each band has its own custom palette slot, from 10 for optimal to 15 for
                    // stage3.
                    assertEquals(10 + bands[r][c], index);
                    short[] rgb = wb.getCustomPalette().getColor(index).getTriplet();
                    // The slot's RGB must equal the app's colour resource for that band.
                    assertEquals(app.getColor(BANDS[bands[r][c]]), Color.rgb(rgb[0], rgb[1], rgb[2]));
                }
            }
            assertEquals(72.5, sheet.getRow(2).getCell(5).getNumericCellValue(), 0);
            // No weight (-1) leaves the weight cell absent instead of writing -1.
            assertNull(sheet.getRow(4).getCell(5));
            // An empty comment leaves no comment cell.
            assertNull(sheet.getRow(1).getCell(6));
            assertEquals("after sport", sheet.getRow(4).getCell(6).getStringCellValue());
        }

        // The document's stream is closed once the workbook is in it.
        final boolean[] closed = {false};
        final Uri document = Uri.parse("content://documents/blood.xls");
        // Overrides close only to record that the export closed the stream.
        shadowOf(app.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.action_excel);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // This content URI has no file behind it, so the export writes into the registered stream.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        Diary.idle();
        assertTrue(closed[0]);
    }

    @Test
    public void excelExportBelowAndroid13WritesBloodXlsAndOpensItThroughTheProvider() throws Exception {
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        // Started below Android 13, so the export goes to the documents folder without a document
        // picker.
        MainActivity activity = ExportImportTest.startBelow13();

        shadowOf(activity).clickMenuItem(R.id.action_excel);
        Diary.idle();

        assertTrue(new File(ExportImportTest.documents(), "blood.xls").length() > 0);
        // The neutral button of the completion dialog opens the written file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Diary.idle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        // The file is offered through the provider's content URI, not a file URI, and the viewing
        // app is granted read access.
        assertEquals("content://de.nornera.bloodpressure.provider/documents/blood.xls", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
