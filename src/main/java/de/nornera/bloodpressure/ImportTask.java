/*
 * Replaces the whole diary with the entries read from a semicolon-separated file in the layout
 * ExportTask writes, working on a background thread behind a cancellable spinner dialog.
 * onPreExecute opens a writable database for doInBackground, and onPostExecute or onCancelled
 * closes it and reports the outcome by toast before calling the callback. doInBackground returns
 * null on success or an error text.
 */
package de.nornera.bloodpressure;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import callback.ExportCallback;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ImportTask extends AsyncTask<Void, Integer, String> {

    private final Context context;
    private final ExportCallback callback;
    private final String uri;
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;

    ImportTask(Context context, ExportCallback callback, String uri) {
        this.context = context;
        this.callback = callback;
        this.uri = uri;
    }

    protected String doInBackground(Void... voids) {
        InputStream in;
        String error = null;
        if (uri.startsWith("/")) {
            try {
                in = context.getContentResolver().openInputStream(Uri.parse("file://" + uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                error = e.getMessage();
                // Returning here leaves the diary untouched, since the delete below has not run
                // yet.
                return error;
            }
        } else {
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                error = e.getMessage();
                return error;
            }
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));

            // Existing entries are deleted before any line is checked, and clearing
            // sqlite_sequence restarts the AUTOINCREMENT _id at 1.
            database.execSQL("DELETE FROM Diary");
            database.execSQL("DELETE FROM sqlite_sequence");

            String entry = reader.readLine();
            while (entry != null) {
                // Every line, blank ones included, must start with E. The first line that does not
                // stops the import with an error, and the rows inserted up to that point stay.
                if (!entry.isEmpty() && entry.charAt(0) == 'E') {
                    // Each end index is the next semicolon after the previous start. For example,
                    // E;D;120;80;65;72.5 gives Sys 120, Dia 80, Pulse 65 and a weight of 72.5 with
                    // no separator after it. A missing separator makes indexOf return -1, and the
                    // substring then throws an exception that is caught as an invalid format.
                    int date_s = entry.indexOf(';') + 1;
                    int date_e = entry.indexOf(';', date_s);
                    int sys_s = date_e + 1;
                    int sys_e = entry.indexOf(';', sys_s);
                    int dia_s = sys_e + 1;
                    int dia_e = entry.indexOf(';', dia_s);
                    int pulse_s = dia_e + 1;
                    int pulse_e = entry.indexOf(';', pulse_s);
                    int weight_s = pulse_e + 1;
                    int weight_e = entry.indexOf(';', weight_s);

                    String date = entry.substring(date_s, date_e);
                    Integer sys = Integer.parseInt(entry.substring(sys_s, sys_e));
                    Integer dia = Integer.parseInt(entry.substring(dia_s, dia_e));
                    Integer pulse = Integer.parseInt(entry.substring(pulse_s, pulse_e));
                    Double weight;
                    // No separator after the weight means the line has no comment
                    if (weight_e == -1) {
                        weight = Double.parseDouble(entry.substring(weight_s));
                        DiaryDbHelper.insertEntry(database, date, sys, dia, pulse, weight, "");
                    } else {
                        weight = Double.parseDouble(entry.substring(weight_s, weight_e));
                        // The comment is the whole rest of the line, semicolons included.
                        String comment = entry.substring(weight_e + 1);
                        DiaryDbHelper.insertEntry(database, date, sys, dia, pulse, weight, comment);
                    }

                } else {
                    return "Invalid file format.";
                }
                entry = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = e.getMessage();
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // An E line with a missing field or a non-numeric value
            e.printStackTrace();
            error = "Invalid file format.";
        } finally {
            // The early return inside the loop also passes through here, so the reader is closed
            // on every path once it is opened. A failure while closing replaces the error text.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = ex.getMessage();
                }
        }
        return error;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        database.close();
        // Without a dialog, the method stops before any toast or callback.
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
        if (result == null) {
            Toast.makeText(context, R.string.importdone, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    /**
     * Runs instead of onPostExecute after cancel(false) from the dialog button, once
     * doInBackground has returned. Deleting all rows again means a cancelled import leaves the
     * diary empty rather than partly filled.
     */
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) {
            progressDialog.setMessage(context.getString(R.string.import_dialog_cancel_message));
        }
        database.execSQL("DELETE FROM Diary");
        database.execSQL("DELETE FROM sqlite_sequence");
        database.close();
        Toast.makeText(context, R.string.importcancelled, Toast.LENGTH_LONG).show();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        // The number of lines is not known in advance, so the dialog spins instead of showing a
        // count.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.import_dialog_title);
        progressDialog.setMessage(context.getString(R.string.import_dialog_message));
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                (dialog, which) -> cancel(false)
        );
        progressDialog.show();
        DiaryDbHelper dbHelper = new DiaryDbHelper(context);
        // Writable because doInBackground deletes and inserts rows. It is opened on the main
        // thread before the background work starts.
        database = dbHelper.getWritableDatabase();
    }

}
