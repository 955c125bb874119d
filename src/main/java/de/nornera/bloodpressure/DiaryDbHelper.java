/*
 * Stores blood pressure readings in a single SQLite table, Diary, with an autoincrement _id and at
 * most one row per Date string. onCreate and onUpgrade share one falling-through migration, so a
 * new database and an upgraded version-1 database end with the same columns, with Comment last.
 * The static helpers take a database that is already open, so callers such as the import and
 * export tasks open and close it themselves. The getters other than getWeightOnDate read one
 * column of one row by _id, while insertEntry and updateEntry write all columns at once.
 */
package de.nornera.bloodpressure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DiaryDbHelper extends SQLiteOpenHelper {

    /**
     * Returns the new _id, or -1 as SQLiteDatabase.insert does when the row is rejected, for
     * instance a second entry with a Date that already exists, which breaks the UNIQUE constraint.
     * The comment must not be null. An empty comment is stored as NULL, and getComment turns that
     * back into an empty string.
     */
    static long insertEntry(SQLiteDatabase database, String date, Integer sys, Integer dia, Integer pulse, Double weight, String comment) {
        ContentValues values = new ContentValues();
        values.put("Date", date);
        values.put("Sys", sys);
        values.put("Dia", dia);
        values.put("Pulse", pulse);
        values.put("Weight", weight);
        values.put("Comment", comment.equals("") ? null : comment);
        return database.insert("Diary", null, values);
    }

    private void addCommentColumn(SQLiteDatabase db) {
        String command = "ALTER TABLE Diary ADD COLUMN Comment TEXT DEFAULT(NULL)";
        db.execSQL(command);
    }

    /**
     * Builds the version-1 schema from scratch, dropping the old index and table first, so every
     * existing entry is lost. In the migration, addCommentColumn adds the Comment column right
     * after this.
     */
    private void recreateTable(SQLiteDatabase db) {
        String command = "DROP   INDEX IF EXISTS Index_Diary_Date";
        db.execSQL(command);

        command = "DROP   TABLE IF EXISTS Diary";
        db.execSQL(command);

        command =
                "CREATE TABLE Diary (" +
                        " _id    INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        " Date   TEXT    UNIQUE NOT NULL," +
                        " Sys    INTEGER NOT NULL," +
                        " Dia    INTEGER NOT NULL," +
                        " Pulse  INTEGER NOT NULL," +
                        " Weight REAL    NOT NULL" +
                        ") ";
        db.execSQL(command);
        command =
                "CREATE INDEX Index_Diary_Date ON Diary (Date)";
        db.execSQL(command);
    }

    /**
     * Like the other single-column getters, this moves to the first result row and reads column 0,
     * so it expects an _id that exists.
     */
    static String getComment(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Comment FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        String return_value = cursor.getString(0);

        cursor.close();
        if (return_value == null) {
            return_value = "";
        }
        return return_value;
    }

    static String getDate(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Date FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        String return_value = cursor.getString(0);

        cursor.close();
        return return_value;
    }

    static int getDia(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Dia FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        int return_value = cursor.getInt(0);

        cursor.close();
        return return_value;
    }

    static int getPulse(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Pulse FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        int return_value = cursor.getInt(0);

        cursor.close();
        return return_value;
    }

    static int getSys(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Sys FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        int return_value = cursor.getInt(0);

        cursor.close();
        return return_value;
    }

    /**
     * Matches every entry whose Date starts with the zero-padded day (month 3 and day 9 become
     * "03" and "09") and reads the latest one by sorting Date in descending order. Returns an
     * empty string when that day has no entry or its weight is -1.0, and otherwise the weight as
     * Double.toString text.
     */
    static String getWeightOnDate(SQLiteDatabase db, int year, int month, int day) {
        String query = "SELECT Weight FROM Diary WHERE Date LIKE '" + String.format("%04d-%02d-%02d", year, month, day) + "%' ORDER BY DATE DESC";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        String return_value = "";
        if (!(cursor.isAfterLast()) && cursor.getDouble(0) != -1.0) {
            return_value = String.valueOf(cursor.getDouble(0));
        }
        cursor.close();
        return return_value;
    }

    static double getWeight(SQLiteDatabase db, long sel_id) {
        String query = "SELECT Weight FROM Diary WHERE _id = " + sel_id;
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        double return_value = cursor.getDouble(0);

        cursor.close();
        return return_value;
    }

    /**
     * Returns rowId when the update runs and -1 when it throws, for example
     * SQLiteConstraintException when the new Date already belongs to another row. Like
     * insertEntry, it stores an empty comment as NULL.
     */
    static long updateEntry(SQLiteDatabase database, long rowId, String date, Integer sys, Integer dia, Integer pulse, Double weight, String comment) {
        ContentValues values = new ContentValues();
        values.put("Date", date);
        values.put("Sys", sys);
        values.put("Dia", dia);
        values.put("Pulse", pulse);
        values.put("Weight", weight);
        values.put("Comment", comment.equals("") ? null : comment);
        try {
            database.update("Diary", values, "_id=" + rowId, null);
        } catch (Exception ignored) {
            rowId = -1;
        }
        return rowId;
    }

    /**
     * COUNT(*) always yields exactly one row, so reading column 0 of the first row is enough, and
     * an empty table gives 0.
     */
    static int countEntries(SQLiteDatabase database) {
        String count_query = "SELECT COUNT(*) AS Cnt FROM Diary";
        Cursor cursor = database.rawQuery(count_query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "BloodpressureDB";

    DiaryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Treats a new database as version 0, so the same migration path creates the table and
        // then adds the Comment column.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Falls through: a freshly created table also needs the comment column
        switch (oldVersion) {
            case 0:
                recreateTable(db);
            case 1:
                addCommentColumn(db);
        }
    }

}
