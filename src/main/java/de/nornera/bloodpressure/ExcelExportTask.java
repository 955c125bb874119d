/*
 * Exports every diary entry to an Excel .xls workbook on a background task, showing progress and
 * then offering to open or share the result. onPreExecute shows a cancelable progress dialog and
 * opens the database; doInBackground builds one sheet with a frozen header row and one row per
 * entry, oldest first. Systolic, diastolic and pulse-pressure cells are coloured by threshold
 * tiers, and the workbook is written either to the given content URI (API 33 and later) or to a
 * fixed blood.xls file. The background step returns null on success or an error text, which
 * onPostExecute turns into a dialog or toast; a cancel instead closes the database and deletes the
 * fixed file.
 */
package de.nornera.bloodpressure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.DeviceUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFCreationHelper;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;

class ExcelExportTask extends AsyncTask<Void, Integer, String> {

    private final Context context;
    /**
     * Used as the write target and in messages only on API 33 and later, where excelFile is null.
     */
    private final String fileUri;
    /**
     * Null on API 33 and later; otherwise the fixed target file, which is also the one later
     * opened, shared or deleted.
     */
    private File excelFile;
    /**
     * Opened in onPreExecute and closed in onPostExecute or onCancelled, whichever ends the task.
     */
    private SQLiteDatabase database;
    /**
     * Null once dismissed; onPostExecute reports nothing when it is null.
     */
    private ProgressDialog progressDialog;
    /**
     * Fill styles for the six tiers, built by createStyles before any data row is styled.
     */
    private HSSFCellStyle optimalStyle;
    private HSSFCellStyle normalStyle;
    private HSSFCellStyle highNormalStyle;
    private HSSFCellStyle stage1Style;
    private HSSFCellStyle stage2Style;
    private HSSFCellStyle stage3Style;

    ExcelExportTask(Context context, String fileUri) {
        this.context = context;
        this.fileUri = fileUri;
        // From API 33 the workbook goes through the content resolver to fileUri, so no File is
        // kept. Below API 30 the file lands in the external storage root, from 30 to 32 in the
        // public Documents folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            excelFile = null;
        } else {
            File path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                path = Environment.getExternalStorageDirectory();
            }
            excelFile = new File(path, "blood.xls");
        }
    }

    /**
     * Overwrites custom palette slots 10 to 15 with the app's tier colours and binds one
     * solid-fill style to each slot, because cells in this format refer to colours by palette
     * index. It must run once per workbook before the style methods below are used.
     */
    private void createStyles(HSSFWorkbook wb) {
        HSSFPalette palette = wb.getCustomPalette();
        int color;
        color = context.getResources().getColor(R.color.optimal);
        // Color.red, green and blue return 0 to 255; the byte cast keeps the same 8 bits, so
        // components above 127 become negative bytes while the stored bits still hold the colour.
        palette.setColorAtIndex((short) 10, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        optimalStyle = wb.createCellStyle();
        optimalStyle.setFillForegroundColor((short) 10);
        optimalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        color = context.getResources().getColor(R.color.normal);
        palette.setColorAtIndex((short) 11, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        normalStyle = wb.createCellStyle();
        normalStyle.setFillForegroundColor((short) 11);
        normalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        color = context.getResources().getColor(R.color.highnormal);
        palette.setColorAtIndex((short) 12, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        highNormalStyle = wb.createCellStyle();
        highNormalStyle.setFillForegroundColor((short) 12);
        highNormalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        color = context.getResources().getColor(R.color.stage1);
        palette.setColorAtIndex((short) 13, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        stage1Style = wb.createCellStyle();
        stage1Style.setFillForegroundColor((short) 13);
        stage1Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        color = context.getResources().getColor(R.color.stage2);
        palette.setColorAtIndex((short) 14, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        stage2Style = wb.createCellStyle();
        stage2Style.setFillForegroundColor((short) 14);
        stage2Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        color = context.getResources().getColor(R.color.stage3);
        palette.setColorAtIndex((short) 15, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
        stage3Style = wb.createCellStyle();
        stage3Style.setFillForegroundColor((short) 15);
        stage3Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    /**
     * Lower bounds are inclusive and checked from the highest tier down. For example, 95 fails 110
     * and 100 and matches 90, giving stage1; 79 falls through to optimal.
     */
    private HSSFCellStyle diastolicStyle(int diastolic) {
        if (diastolic >= 110)
            return stage3Style;
        else if (diastolic >= 100)
            return stage2Style;
        else if (diastolic >= 90)
            return stage1Style;
        else if (diastolic >= 85)
            return highNormalStyle;
        else if (diastolic >= 80)
            return normalStyle;

        return optimalStyle;
    }

    /**
     * Applied to the pulse pressure (sys - dia). It has no high-normal tier, and values below 45,
     * including negative ones, map to optimal.
     */
    private HSSFCellStyle pulsePressureStyle(int pulsePressure) {
        if (pulsePressure >= 90)
            return stage3Style;
        else if (pulsePressure >= 75)
            return stage2Style;
        else if (pulsePressure >= 65)
            return stage1Style;
        else if (pulsePressure >= 45)
            return normalStyle;

        return optimalStyle;
    }

    /**
     * Same scheme as diastolicStyle with systolic limits; for example, 135 gives highNormal and
     * 120 gives normal.
     */
    private HSSFCellStyle systolicStyle(int systolic) {
        if (systolic >= 180)
            return stage3Style;
        else if (systolic >= 160)
            return stage2Style;
        else if (systolic >= 140)
            return stage1Style;
        else if (systolic >= 130)
            return highNormalStyle;
        else if (systolic >= 120)
            return normalStyle;

        return optimalStyle;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Row 0 is the header, so data starts at row 1; i also drives the progress count.
        int i = 1;
        int entries = DiaryDbHelper.countEntries(database);
        String errorString = null;

        if (progressDialog != null) {
            progressDialog.setMax(entries);
        }

        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet(context.getString(R.string.app_name));

        // Freezes the first row so the header stays visible while scrolling.
        sheet.createFreezePane(0, 1);

        // Parses the stored date text, which must follow this pattern; text that does not parse
        // leaves the date cell absent.
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        HSSFCreationHelper creationHelper = wb.getCreationHelper();
        HSSFCellStyle dateStyle = wb.createCellStyle();
        // The cell holds a real date value; this format only controls how the spreadsheet shows
        // it.
        dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("dd.MM.yyyy hh:mm"));
        createStyles(wb);

        // add headline with 7 columns
        HSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(context.getString(R.string.date));
        row.createCell(1).setCellValue("Sys");
        row.createCell(2).setCellValue("Dia");
        row.createCell(3).setCellValue(context.getString(R.string.pp));
        row.createCell(4).setCellValue(context.getString(R.string.pulse));
        row.createCell(5).setCellValue(context.getString(R.string.weight));
        row.createCell(6).setCellValue(context.getString(R.string.comment));

        // Ascending order puts the oldest entry in row 1.
        Cursor cursor = database.rawQuery("SELECT * FROM Diary ORDER BY Date;", null);

        // The update part moves the cursor, then increments i and publishes i - 1, the number of
        // rows written so far. For example, after the first entry i becomes 2 and 1 is published.
        // onProgressUpdate then receives that value on the UI thread.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(), i++, publishProgress(i - 1)) {
            int sys;
            int dia;
            HSSFCell cellSys;
            HSSFCell cellDia;
            HSSFCell cellPP;

            String comment = cursor.getString(6);
            row = sheet.createRow(i);
            try {
                Date date = dbDateFormat.parse(cursor.getString(1));
                HSSFCell cellDate = row.createCell(0);
                cellDate.setCellStyle(dateStyle);
                cellDate.setCellValue(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sys = cursor.getInt(2);
            dia = cursor.getInt(3);
            // For example, 130 over 85 gives 45, which pulsePressureStyle colours as normal.
            int pp = sys - dia;

            cellSys = row.createCell(1);
            cellSys.setCellStyle(systolicStyle(sys));
            cellSys.setCellValue(sys);
            cellDia = row.createCell(2);
            cellDia.setCellStyle(diastolicStyle(dia));
            cellDia.setCellValue(dia);
            cellPP = row.createCell(3);
            cellPP.setCellStyle(pulsePressureStyle(pp));
            cellPP.setCellValue(pp);

            row.createCell(4).setCellValue(cursor.getInt(4));

            // A weight of -1 leaves the cell empty, as in the printed table.
            if (!DeviceUtils.doubleEquals(cursor.getDouble(5),-1)) {
                row.createCell(5).setCellValue(cursor.getDouble(5));
            }

            if (comment != null) {
                row.createCell(6).setCellValue(comment);
            }
        }
        // Only the cursor is closed here; the database stays open until onPostExecute or
        // onCancelled.
        cursor.close();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // try-with-resources closes the stream even when write throws, and the exception
                // still reaches the catch below.
                try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(Uri.parse(fileUri))) {
                    wb.write(fileOutputStream);
                }
            } else {
                try (FileOutputStream fileOutputStream = new FileOutputStream(excelFile)) {
                    wb.write(fileOutputStream);
                }
            }
        } catch (Exception e) {
            errorString = e.getMessage();
            if (errorString == null) {
                errorString = e.toString();
            } else if (errorString.contains("EACCES")) {
                errorString = "EACCES";
            }
            e.printStackTrace();
        }

        return errorString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Closed before any early return so every finished run releases the database.
        database.close();

        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;

        if (result != null) {
            if (result.equals("EACCES")) {
                // Shows the fixed file's path below API 33 and the URI from API 33 on.
                DeviceUtils.showAccessDenied(context, excelFile != null ? excelFile.getAbsolutePath() : fileUri);
            } else {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }
        } else {
            // Only the fixed-file case below API 33 offers open and share, because both build
            // their URI from excelFile.
            if (excelFile != null && excelFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.openshare)
                        .setMessage(context.getResources().getString(R.string.file) + " \"" + excelFile + "\" " + context.getResources().getString(R.string.created) + "\n\n" + context.getResources().getString(R.string.opensharefile))
                        .setNeutralButton(R.string.open_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The read-permission flag lets the receiving app read the URI
                                // obtained from FileProv.
                                intent.setDataAndType(FileProv.getUriForFile(context, "de.nornera.bloodpressure.provider", excelFile), "application/vnd.ms-excel");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // When no app can take the intent, the exception ends in this
                                    // toast instead of a crash.
                                    Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setPositiveButton(R.string.send_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, FileProv.getUriForFile(context, "de.nornera.bloodpressure.provider", excelFile));
                                intent.setType("application/vnd.ms-excel");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            } else {
                // Reached on success without an existing fixed file, which covers the content-URI
                // path from API 33.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(context, context.getResources().getString(R.string.file) + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
                } else {
                    String filename = "";
                    try {
                        // Uses the last path segment of the URI as the name shown; if the URI
                        // cannot be parsed, no name appears in the toast.
                        filename = Paths.get(new URI(fileUri).getPath()).getFileName().toString();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.file) + " " + filename + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Applies only single-value updates, which is what doInBackground publishes.
        if (progressDialog != null && values != null && values.length == 1) {
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // With cancel(false) the background work is not interrupted; AsyncTask calls this instead
        // of onPostExecute once doInBackground returns, so the database is released and any
        // written fixed file removed here.
        database.close();

        if (progressDialog != null) {
            progressDialog.setMessage(context.getString(R.string.excel_dialog_cancel_message));
        }
        if (excelFile != null && excelFile.exists()) {
            excelFile.delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog and database exist when the
        // background work starts.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setTitle("Excel Export");
        progressDialog.setMessage(context.getString(R.string.export_dialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // false lets doInBackground run to its end; the task then finishes through
                // onCancelled, not onPostExecute.
                cancel(false);
            }
        });
        progressDialog.show();

        // read readable database
        DiaryDbHelper dbHelper = new DiaryDbHelper(context);
        // Used by doInBackground and closed by onPostExecute or onCancelled.
        database = dbHelper.getReadableDatabase();
    }

}
