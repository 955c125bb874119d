/*
 * Exercises the new-entry and edit-entry screen against the real database. It covers opening from
 * the add button, with the time rounded to a quarter hour and today's weight filled in, and
 * setting date and time through the pickers. It also covers validation messages on save, editing
 * from a row click or the list's selection mode, and deleting checked rows after confirmation.
 * Entries are seeded through Diary.add and read back through DiaryDbHelper. The private helpers
 * build the activity from a captured intent, type into the four number fields and click items of
 * the selection mode.
 */
package de.nornera.bloodpressure;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * Robolectric only records the intents an activity starts, so the next screen is built here
     * from the captured intent.
     */
    private static NewEntryActivity open(Intent intent) {
        return Robolectric.buildActivity(NewEntryActivity.class, intent).setup().get();
    }

    /**
     * Fills the four number fields in the order sys, dia, pulse, weight; the comment field is set
     * separately by the tests.
     */
    private static void type(NewEntryActivity entry, String sys, String dia, String pulse, String weight) {
        ((EditText) entry.findViewById(R.id.edtSys)).setText(sys);
        ((EditText) entry.findViewById(R.id.edtDia)).setText(dia);
        ((EditText) entry.findViewById(R.id.edtPulse)).setText(pulse);
        ((EditText) entry.findViewById(R.id.edtWeight)).setText(weight);
    }

    private static String text(NewEntryActivity entry, int id) {
        return ((TextView) entry.findViewById(id)).getText().toString();
    }

    private static SQLiteDatabase db() {
        // A new helper per call, so reads see the rows the activity has just saved.
        return new DiaryDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    /** Clicks an item of the list's selection mode, as its action bar does. */
    private static void clickSelectionItem(ListView list, int id) {
        // The choice action mode is private to the list, so it is read by reflection; the item
        // must be visible before it is clicked.
        final ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        final Menu menu = mode.getMenu();
        assertTrue(menu.findItem(id).isVisible());
        ((MenuBuilder) menu).performItemAction(menu.findItem(id), 0);
    }

    @Test
    public void addButtonOpensNewEntryWithRoundedTimeAndTodaysWeightThenSaveInserts() throws Exception {
        // Seeds an entry at midnight today, so the new entry has a weight from today to fill in.
        final Calendar now = Calendar.getInstance();
        Diary.add(String.format("%04d-%02d-%02dT00:00:00", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), 120, 80, 60, 80.5, "");
        final MainActivity main = Diary.startMain().get();

        main.findViewById(R.id.imgButtonAdd).performClick();
        final Intent intent = shadowOf(main).getNextStartedActivity();
        // An EntryId of -1 marks a new entry rather than an edit.
        assertEquals(-1L, intent.getLongExtra("EntryId", 0));
        final NewEntryActivity entry = open(intent);

        assertEquals(main.getString(R.string.title_activity_new_entry), entry.getTitle().toString());
        // Today's seeded weight of 80.5 is filled in.
        assertEquals("80.5", text(entry, R.id.edtWeight));
        final Calendar shown = Calendar.getInstance();
        shown.setTime(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).parse(text(entry, R.id.txtTime)));
        // The shown time must fall on a quarter hour: 09:45 passes, 09:47 fails.
        assertEquals(0, shown.get(Calendar.MINUTE) % 15);

        // The pickers set date and time.
        entry.findViewById(R.id.txtDate).performClick();
        final DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 means January and the date becomes 5 January 2026.
        datePicker.updateDate(2026, 0, 5);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Drains the looper so the picker's result reaches the field before it is checked.
        Diary.idle();
        entry.findViewById(R.id.txtTime).performClick();
        final TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 45);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();
        // The date field shows the medium date format of the default locale.
        assertEquals(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new GregorianCalendar(2026, 0, 5).getTime()),
                text(entry, R.id.txtDate));

        // Weight 80.46 must come back as 80.5, which is a rounding to one decimal.
        type(entry, "135", "85", "70", "80.46");
        ((EditText) entry.findViewById(R.id.edtComment)).setText("morning walk");
        entry.findViewById(R.id.btnSaveEntryId).performClick();

        assertTrue(entry.isFinishing());
        final SQLiteDatabase db = db();
        // The picked date and time are saved together as 2026-01-05T09:45:00; simpleQueryForLong
        // throws if no row matches.
        final long id = db.compileStatement("SELECT _id FROM Diary WHERE Date = '2026-01-05T09:45:00'").simpleQueryForLong();
        assertEquals(135, DiaryDbHelper.getSys(db, id));
        // A delta of 0 demands exactly 80.5 for the typed 80.46.
        assertEquals(80.5, DiaryDbHelper.getWeight(db, id), 0.0);
        assertEquals("morning walk", DiaryDbHelper.getComment(db, id));
    }

    @Test
    public void saveRefusesInvalidInputWithItsMessageAndStaysOpen() {
        // An existing entry at 2026-01-05 09:45 lets the last check run into the duplicate-date
        // rule.
        Diary.add("2026-01-05T09:45:00", 120, 80, 60, 70, "");
        // Opened directly with EntryId -1, just as the add button opens it.
        final NewEntryActivity entry = open(new Intent(RuntimeEnvironment.getApplication(), NewEntryActivity.class).putExtra("EntryId", -1L));
        entry.findViewById(R.id.txtTime).performClick();
        final TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 45);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();

        // Each case holds sys, dia, pulse, weight and the name of the string whose text must
        // appear as a toast. Empty sys gives not_empty and empty weight gives not_empty2, while
        // 12x is not a number. 251 is over the sys limit, 39 is under the dia limit, 241 is over
        // the pulse limit and 39.9 is under the weight limit.
        final String[][] cases = {
                {"", "80", "60", "70", "not_empty"},
                {"120", "80", "60", "", "not_empty2"},
                {"12x", "80", "60", "70", "invalid_sys"},
                {"251", "80", "60", "70", "invalid_sys"},
                {"120", "39", "60", "70", "invalid_dia"},
                {"120", "80", "241", "70", "invalid_pulse"},
                {"120", "80", "60", "39.9", "invalid_weight"},
        };
        for (String[] c : cases) {
            type(entry, c[0], c[1], c[2], c[3]);
            entry.findViewById(R.id.btnSaveEntryId).performClick();
            // getIdentifier turns the resource name into its id, so the expected text comes from
            // the same resources the activity uses.
            assertEquals(c[4], entry.getString(entry.getResources().getIdentifier(c[4], "string", entry.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            // A refused save must leave the screen open.
            assertFalse(entry.isFinishing());
        }

        // The same date and time as an existing entry: today's date is set to 2026-01-05 first.
        entry.findViewById(R.id.txtDate).performClick();
        final DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, 0, 5);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();
        type(entry, "120", "80", "60", "70");
        entry.findViewById(R.id.btnSaveEntryId).performClick();
        // A date and time that is already taken is refused with invalid_date, and nothing is
        // stored: only the seeded entry remains.
        assertEquals(entry.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        assertEquals(1, Diary.count());
    }

    @Test
    public void rowClickOrEditOfOneSelectedRowOpensTheEntryFilledInAndSaveUpdates() {
        // Weight optional: an empty weight is saved as -1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Unit", 2).commit();
        // The first entry is seeded without weight (-1) and with a comment.
        Diary.add("2026-02-10T07:30:00", 130, 85, 65, -1, "note");
        Diary.add("2026-02-11T07:30:00", 125, 82, 66, 77, "");
        final MainActivity main = Diary.startMain().get();
        final ListView list = main.findViewById(R.id.lstDiary);

        // The list shows the newest entry first, so position 1 is the entry of 10 February.
        list.performItemClick(Diary.rows(main).get(1), 1, list.getItemIdAtPosition(1));
        final Intent intent = shadowOf(main).getNextStartedActivity();
        final NewEntryActivity entry = open(intent);
        assertEquals(main.getString(R.string.title_activity_edit_entry), entry.getTitle().toString());
        assertEquals("130", text(entry, R.id.edtSys));
        assertEquals("85", text(entry, R.id.edtDia));
        assertEquals("65", text(entry, R.id.edtPulse));
        // A stored weight of -1 comes back as an empty field.
        assertEquals("", text(entry, R.id.edtWeight));
        assertEquals("note", text(entry, R.id.edtComment));

        // Saving an empty weight stores -1 again, and the emptied comment is stored as an empty
        // string.
        type(entry, "140", "85", "65", "");
        ((EditText) entry.findViewById(R.id.edtComment)).setText("");
        entry.findViewById(R.id.btnSaveEntryId).performClick();
        assertTrue(entry.isFinishing());
        final SQLiteDatabase db = db();
        final long id = intent.getLongExtra("EntryId", 0);
        assertEquals(140, DiaryDbHelper.getSys(db, id));
        assertEquals(-1.0, DiaryDbHelper.getWeight(db, id), 0.0);
        assertEquals("", DiaryDbHelper.getComment(db, id));
        // Editing the values leaves the stored date unchanged.
        assertEquals("2026-02-10T07:30:00", DiaryDbHelper.getDate(db, id));

        // Edit in the selection mode is offered for exactly one checked row.
        list.setItemChecked(0, true);
        // With two rows checked, Edit must be hidden.
        list.setItemChecked(1, true);
        final ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertFalse(mode.getMenu().findItem(R.id.action_edit).isVisible());
        // Unchecking one leaves only row 0 checked, so Edit is offered and must open that row's
        // id.
        list.setItemChecked(1, false);
        clickSelectionItem(list, R.id.action_edit);
        assertEquals(list.getItemIdAtPosition(0), shadowOf(main).getNextStartedActivity().getLongExtra("EntryId", 0));
    }

    @Test
    public void deleteRemovesTheCheckedRowsAfterConfirmation() {
        // Three entries on consecutive days; with the newest first, positions 0 and 2 are 12 and
        // 10 February.
        Diary.add("2026-02-10T07:30:00", 130, 85, 65, 70, "");
        Diary.add("2026-02-11T07:30:00", 125, 82, 66, 70, "");
        Diary.add("2026-02-12T07:30:00", 121, 81, 67, 70, "");
        final MainActivity main = Diary.startMain().get();
        final ListView list = main.findViewById(R.id.lstDiary);

        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        clickSelectionItem(list, R.id.action_delete);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion reaches the count and the list only after the looper is drained.
        Diary.idle();

        assertEquals(1, Diary.count());
        assertEquals("1", ((TextView) main.findViewById(R.id.txtEntryCnt)).getText().toString());
        // The remaining row shows its date as 11.02.26 07:30.
        assertEquals("11.02.26 07:30", Diary.text(Diary.rows(main).get(0), R.id.txtDate));

        list.setItemChecked(0, true);
        // Deleting the last entry empties the diary.
        clickSelectionItem(list, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Diary.idle();
        final Menu menu = shadowOf(main).getOptionsMenu();
        // With an empty diary, print and analysis are disabled.
        assertFalse(menu.findItem(R.id.action_print).isEnabled());
        assertFalse(menu.findItem(R.id.action_analysis).isEnabled());
    }
}
