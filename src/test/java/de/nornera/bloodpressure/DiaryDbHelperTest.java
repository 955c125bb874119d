/*
 * Checks the upgrade of the diary database from version 1 to 2. A version 1 Diary table with one
 * row is built by hand and then opened through DiaryDbHelper. The helper must raise the version,
 * keep the row and give it an empty comment, and must then accept a comment on a new row.
 */
package de.nornera.bloodpressure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DiaryDbHelperTest {

    @Test
    public void version1DatabaseGainsTheCommentColumnAndKeepsItsRows() {
        final Context app = RuntimeEnvironment.getApplication();
        // Uses the same database name that DiaryDbHelper opens, so the helper finds this file and
        // upgrades it.
        final SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("BloodpressureDB"), null);
        v1.execSQL("CREATE TABLE Diary (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Date TEXT UNIQUE NOT NULL,"
                + " Sys INTEGER NOT NULL, Dia INTEGER NOT NULL, Pulse INTEGER NOT NULL, Weight REAL NOT NULL)");
        v1.execSQL("INSERT INTO Diary (Date, Sys, Dia, Pulse, Weight) VALUES ('2020-05-01T08:00:00', 128, 84, 70, 81.0)");
        // Marking the file as version 1 is what makes the helper upgrade it instead of creating a
        // new one.
        v1.setVersion(1);
        v1.close();

        final SQLiteDatabase db = new DiaryDbHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(1, DiaryDbHelper.countEntries(db));
        assertEquals(128, DiaryDbHelper.getSys(db, 1));
        assertEquals("", DiaryDbHelper.getComment(db, 1));
        DiaryDbHelper.insertEntry(db, "2020-05-02T08:00:00", 120, 80, 60, 80.0, "new");
        assertEquals("new", DiaryDbHelper.getComment(db, 2));
        db.close();
    }
}
