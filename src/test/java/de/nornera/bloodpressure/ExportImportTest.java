/*
 * Drives MainActivity's CSV export and import under Robolectric and checks the written text, the
 * list shown after reading it back, and how failures reach the user as a toast or a dialog. Each
 * test seeds entries with Diary.add, starts the activity, answers the document picker through
 * receiveResult and then calls Diary.idle, so the background work and its follow-up on the main
 * thread have finished before anything is asserted. The @Before hook makes AsyncTask work run
 * inline. startBelow13 switches SDK_INT to an older level for the fixed-file export, and the
 * @After hook sets it back to 35 so the next test starts from the default.
 */
package de.nornera.bloodpressure;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Application context used to place test files in its files directory and to look up expected
     * strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInsideExecute() {
        // With Runnable::run as executor, execute() runs the background part at once on the
        // calling thread, so only the main-looper follow-up is left for Diary.idle; the cancel
        // test swaps in a collecting executor to hold the work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field changed by reflection, so without this reset a lowered value
        // from one test would carry into the next test in the same sandbox.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * The SDK level and the granted storage permission are set before Diary.startMain, because the
     * activity reads them as it starts and as it builds the menu; API 30 is below Android 13,
     * where export writes blood.csv itself instead of asking the picker.
     */
    static MainActivity startBelow13() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Documents lies inside external storage, the provider's external-path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Creates the Documents folder so the export has a directory to write blood.csv into; the
        // directory-in-the-way case also creates its blocking folder inside it.
        documents().mkdirs();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        return Diary.startMain().get();
    }

    /**
     * After startBelow13 this directory lies inside external storage, which is what lets the
     * provider hand out a content URI for files in it.
     */
    static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * Files.writeString replaces an existing file, so a test can write several contents under the
     * same name one after another.
     */
    private File file(String name, String text) throws Exception {
        return Files.writeString(new File(app.getFilesDir(), name).toPath(), text).toFile();
    }

    /**
     * Reads the count label as text, so callers compare against strings such as "2".
     */
    private static String entryCount(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtEntryCnt)).getText().toString();
    }

    /** Import menu item, picker answer, confirm dialog. */
    private static void startImport(MainActivity activity, File file) {
        shadowOf(activity).clickMenuItem(R.id.action_import);
        // The started intent is a chooser; the GET_CONTENT request sits in its EXTRA_INTENT, which
        // is why the action is read from the extra and not from picker.intent.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(456, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A file Uri in the result stands for the document the user picked.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The positive button confirms the import, which replaces the diary; Diary.idle then lets
        // the import and its UI refresh finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();
    }

    @Test
    public void csvExportWritesOneLinePerEntryAndItsImportRestoresThem() throws Exception {
        // Entries are added newest first; the export below writes them oldest first, sorted by
        // date.
        Diary.add("2026-03-02T19:15:00", 165, 101, 88, -1, "after sport; tired");
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        ActivityController<MainActivity> controller = Diary.startMain();
        MainActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.action_export);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(789, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".csv"));
        File csv = new File(app.getFilesDir(), "export.csv");
        // Answers the create-document picker with a plain file in the app's files directory, so
        // the test can read the result straight from disk.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        Diary.idle();

        assertEquals("File export.csv created.", ShadowToast.getTextOfLatestToast());
        // Each line is E;date;sys;dia;pulse;weight with the comment as an optional last field: the
        // weight -1 is written as "-1.0", an empty comment leaves the field out, and a semicolon
        // inside a comment is kept, so the import has to take everything after the weight as the
        // comment.
        assertEquals("E;2026-03-01T08:00:00;118;78;60;72.5\n"
                + "E;2026-03-02T19:15:00;165;101;88;-1.0;after sport; tired\n", Files.readString(csv.toPath()));

        // The diary changes; a restart shows it.
        Diary.add("2026-03-03T07:00:00", 125, 82, 70, 80, "");
        // The restart makes the activity read the diary again, so the count shows the third entry
        // added after the export.
        controller.pause().stop().restart().resume();
        assertEquals("3", entryCount(activity));

        startImport(activity, csv);

        assertEquals(app.getString(R.string.importdone), ShadowToast.getTextOfLatestToast());
        // Two and not five entries: the import replaced the whole diary, dropping the 2026-03-03
        // entry.
        assertEquals("2", entryCount(activity));
        List<View> rows = Diary.rows(activity);
        // The weight -1 shows as empty text, hence the trailing space after the pulse.
        assertEquals("02.03.26 19:15 165 101 88 ", Diary.texts(rows.get(0)));
        assertEquals("after sport; tired", Diary.text(rows.get(0), R.id.txtComment));
        assertEquals("01.03.26 08:00 118 78 60 72.5", Diary.texts(rows.get(1)));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.txtComment).getVisibility());
    }

    @Test
    public void csvExportBelowAndroid13WritesBloodCsvAndSharesItThroughTheProvider() throws Exception {
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        MainActivity activity = startBelow13();

        shadowOf(activity).clickMenuItem(R.id.action_export);
        Diary.idle();

        String text = Files.readString(new File(documents(), "blood.csv").toPath());
        assertEquals("E;2026-03-01T08:00:00;118;78;60;72.5\n", text);
        // The dialog shown after the export offers sharing; its positive button starts the
        // ACTION_SEND intent checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI of the app's FileProvider, whose "documents" path
        // maps to the Documents folder.
        assertEquals("content://de.nornera.bloodpressure.provider/documents/blood.csv", stream.toString());
        // Reading through the content resolver goes through the provider, proving its mapping
        // leads back to the same blood.csv.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void importStopsAtABadLineAndACancelledImportLeavesTheDiaryEmpty() throws Exception {
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        MainActivity activity = Diary.startMain().get();

        // The first line is a valid entry and the second does not start with E, so the import
        // stops there with an error toast after the valid line has already replaced the diary.
        startImport(activity, file("bad.csv", "E;2026-03-05T08:00:00;120;80;60;70.0\nX;not an entry\n"));
        assertEquals("Invalid file format.", ShadowToast.getTextOfLatestToast());
        // The import replaced the diary up to the bad line.
        assertEquals("1", entryCount(activity));
        // An E line with a missing field or a non-numeric value is a bad line too.
        for (String line : new String[] {"E;2026-03-05T08:00:00;120;80", "E;2026-03-05T08:00:00;120;eighty;60;70.0"}) {
            // Each bad line overwrites bad.csv and runs a full import; both must end in the same
            // error toast.
            startImport(activity, file("bad.csv", line + "\n"));
            assertEquals("Invalid file format.", ShadowToast.getTextOfLatestToast());
        }

        // The user taps Cancel while the import runs in the background.
        List<Runnable> background = new ArrayList<>();
        // Collecting the runnables instead of running them keeps the import pending, so the Cancel
        // button below is pressed before any background work has happened.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        startImport(activity, file("good.csv", "E;2026-03-06T08:00:00;120;80;60;70.0\nE;2026-03-07T08:00:00;130;85;66;-1.0\n"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the held work after the cancel still inserts both entries, so the count is 2
        // until the follow-up on the main thread runs.
        background.get(0).run();
        assertEquals(2, Diary.count());
        // The follow-up sees the cancel, reports it in a toast and leaves the diary empty, as the
        // counts below show.
        Diary.idle();

        assertEquals(app.getString(R.string.importcancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Diary.count());
        assertEquals("0", entryCount(activity));
    }

    @Test
    public void belowKitKatTheImportReadsTheFixedBloodCsvOnceItExists() throws Exception {
        // API 18 is below KitKat, where there is no document picker; the import item is disabled
        // as long as blood.csv is missing from external storage.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        assertFalse(shadowOf(Diary.startMain().get()).getOptionsMenu().findItem(R.id.action_import).isEnabled());
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "blood.csv").toPath(),
                "E;2026-03-06T08:00:00;120;80;60;70.0;from the file\n");
        // A fresh start is needed for the menu to see the file that now exists.
        MainActivity activity = Diary.startMain().get();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_import).isEnabled());

        // Without a picker, clicking import goes straight to the confirm dialog and reads the
        // fixed blood.csv.
        shadowOf(activity).clickMenuItem(R.id.action_import);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();

        assertEquals("1", entryCount(activity));
        assertEquals("from the file", Diary.text(Diary.rows(activity).get(0), R.id.txtComment));
    }

    /** A document provider that refuses writing as Android does, with EACCES. */
    public static class DeniedProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open fails with an EACCES message, so any export aimed at this provider fails
            // the way a write-denied document does.
            throw new FileNotFoundException(uri.getPath() + ": open failed: EACCES (Permission denied)");
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the exports only ever reach openFile.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void exportsThatMeetEaccesShowAccessDeniedAndOtherErrorsTheirMessage() {
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        Robolectric.setupContentProvider(DeniedProvider.class, "denied");
        MainActivity activity = Diary.startMain().get();
        // Both the CSV export (request code 789) and the Excel export (123) go through the
        // create-document picker and must meet the same access-denied handling.
        for (int[] export : new int[][] {{R.id.action_export, 789}, {R.id.action_excel, 123}}) {
            shadowOf(activity).clickMenuItem(export[0]);
            IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(export[1], picker.requestCode);
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://denied/blood")));
            Diary.idle();

            AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.access_denied), shadowOf(denied).getTitle().toString());
            // The dialog message ends with the URI that could not be written.
            assertTrue(shadowOf(denied).getMessage().toString().endsWith("content://denied/blood"));
            // Closes this dialog so the next round checks a dialog of its own.
            denied.dismiss();
        }

        // Below Android 13 a folder in the way of blood.csv is any other error: its message shows.
        activity = startBelow13();
        File csv = new File(documents(), "blood.csv");
        // A directory named blood.csv makes opening the file for writing fail with
        // FileNotFoundException "(Is a directory)", and that message is shown as a toast instead
        // of the access-denied dialog.
        assertTrue(csv.mkdir());
        shadowOf(activity).clickMenuItem(R.id.action_export);
        Diary.idle();
        assertEquals(csv + " (Is a directory)", ShadowToast.getTextOfLatestToast());
    }
}
