/*
 * Provides test helpers. add and count open a new DiaryDbHelper database on the test application,
 * do one operation and close it again, so each call sees committed data. startMain builds
 * MainActivity through its setup lifecycle, and idle drains the main looper. rows, text and texts
 * read the row views that the list adapter produces.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: fills the diary through DiaryDbHelper and reads what the main list shows.
 */
final class Diary {

    /**
     * date uses the yyyy-MM-ddTHH:mm:ss form stored in the Date column; a weight of -1 seeds an
     * entry without weight.
     */
    static void add(String date, int sys, int dia, int pulse, double weight, String comment) {
        final SQLiteDatabase db = new DiaryDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        DiaryDbHelper.insertEntry(db, date, sys, dia, pulse, weight, comment);
        db.close();
    }

    static int count() {
        final SQLiteDatabase db = new DiaryDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        final int count = DiaryDbHelper.countEntries(db);
        db.close();
        return count;
    }

    static ActivityController<MainActivity> startMain() {
        // Returns the controller, so a test can take the activity with get or drive its lifecycle
        // further.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs what the main looper has queued: posted tasks, AsyncTask results, dialogs. */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The bound row views of the main list. */
    static List<View> rows(Activity activity) {
        final ListView list = activity.findViewById(R.id.lstDiary);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter inflate and bind each row afresh.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        // id must name a TextView inside the row.
        final TextView view = row.findViewById(id);
        return view.getText().toString();
    }

    static String texts(View row) {
        final StringBuilder text = new StringBuilder();
        // Reads only the row's first child, a line of text views, and joins their texts with
        // single spaces, such as "130 85 65".
        final ViewGroup line = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        for (int i = 0; i < line.getChildCount(); i++) {
            text.append(i == 0 ? "" : " ").append(((TextView) line.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private Diary() {
    }
}
