/*
 * Checks what MainActivity's diary list shows: the entry count, rows newest first, band colours on
 * the blood-pressure cells, comment visibility and which value fills the last column. Entries are
 * seeded with Diary.add and read back row by row through the Diary helpers; background() and
 * color() compare a cell's ColorDrawable with a colour resource. One test sets the stored
 * "PrefCol" preference before starting, another runs with the w600dp qualifier to get the wide row
 * layout.
 */
package de.nornera.bloodpressure;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Assumes the cell's background is a ColorDrawable; any other drawable ends the test with a
     * ClassCastException.
     */
    private static int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void startListsEntriesNewestFirstWithBandColoursAndCount() {
        Diary.add("2026-03-01T08:00:00", 118, 78, 60, 72.5, "");
        Diary.add("2026-03-02T19:15:00", 165, 101, 88, -1, "after sport");
        final ActivityController<MainActivity> controller = Diary.startMain();
        final MainActivity activity = controller.get();

        assertEquals("2", ((TextView) activity.findViewById(R.id.txtEntryCnt)).getText().toString());
        final List<View> rows = Diary.rows(activity);
        // Default layout: no pulse pressure column, the weight is the last one.
        assertNull(rows.get(0).findViewById(R.id.txtPP));
        assertEquals("02.03.26 19:15 165 101 88 ", Diary.texts(rows.get(0)));
        assertEquals("01.03.26 08:00 118 78 60 72.5", Diary.texts(rows.get(1)));
        // 165 over 101 falls in stage 2 for both Sys and Dia, while 118 over 78 gets the optimal
        // colour.
        assertEquals(color(R.color.stage2), background(rows.get(0), R.id.txtSys));
        assertEquals(color(R.color.stage2), background(rows.get(0), R.id.txtDia));
        assertEquals(color(R.color.optimal), background(rows.get(1), R.id.txtSys));
        assertEquals("after sport", Diary.text(rows.get(0), R.id.txtComment));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.txtComment).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.txtComment).getVisibility());

        // A return to the screen lists the diary afresh and closes the cursor it showed before.
        final Cursor shown = ((CursorAdapter) ((ListView) activity.findViewById(R.id.lstDiary)).getAdapter()).getCursor();
        // The restart makes the activity query the diary again and swap in a new cursor, closing
        // the one it replaced.
        controller.pause().stop().restart().start().resume();
        assertTrue(shown.isClosed());
    }

    @Test
    public void preferredColumnShowsPulsePressureInTheLastColumn() {
        final Context app = RuntimeEnvironment.getApplication();
        // A "PrefCol" of 2 puts pulse pressure in the weight column; commit() writes it at once so
        // the start below reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PrefCol", 2).commit();
        Diary.add("2026-03-01T08:00:00", 150, 80, 60, 72.5, "");
        final MainActivity activity = Diary.startMain().get();

        assertEquals(app.getString(R.string.pp), ((TextView) activity.findViewById(R.id.txtColWeight)).getText().toString());
        final View row = Diary.rows(activity).get(0);
        // Pulse pressure is Sys minus Dia: 150 - 80 = 70.
        assertEquals("70", Diary.text(row, R.id.txtWeight));
        assertEquals(color(R.color.stage1), background(row, R.id.txtWeight));
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void wideLayoutHasItsOwnPulsePressureColumn() {
        Diary.add("2026-03-01T08:00:00", 150, 80, 60, -1, "");
        final View row = Diary.rows(Diary.startMain().get()).get(0);

        // The wide layout adds a pulse-pressure cell after Dia: date, 150, 80, then 70, pulse 60
        // and an empty weight for -1.
        assertEquals("01.03.26 08:00 150 80 70 60 ", Diary.texts(row));
        assertEquals(color(R.color.stage1), background(row, R.id.txtPP));
    }
}
