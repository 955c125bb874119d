/*
 * Writes every diary entry, ordered by Date, to a semicolon-separated text file on a background
 * thread, while a cancellable progress dialog counts the rows. onPreExecute must run first because
 * it opens the database that doInBackground reads; onPostExecute or onCancelled closes it. On API
 * 33 and later the output goes to the content URI passed in, and on older versions to blood.csv in
 * shared storage. doInBackground returns null on success or an error text, and onPostExecute turns
 * that into a share dialog, a toast or an access-denied message.
 */
package de.nornera.bloodpressure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import callback.ExportCallback;
import util.DeviceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

class ExportTask extends AsyncTask<Void, Integer, String> {

    private final Context context;
    private final ExportCallback callback;
    private final String uri;
    /**
     * Null from API 33 on, where output goes through uri instead. Later steps test it to tell the
     * two modes apart.
     */
    private File exportFile;
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;

    ExportTask(Context context, ExportCallback callback, String uri) {
        this.context = context;
        this.callback = callback;
        this.uri = uri;
        // Below API 30 the file goes to the root of external storage, and from API 30 to 32 into
        // the public Documents folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.exportFile = null;
        } else {
            File path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                //noinspection deprecation
                path = Environment.getExternalStorageDirectory();
            }
            this.exportFile = new File(path, "blood.csv");
        }
    }

    protected String doInBackground(Void... voids) {
        BufferedWriter writer = null;
        Cursor cursor = null;
        String error = null;
        try {
            // The row count becomes the bar's maximum, so each publishProgress(j) below shows j of
            // count.
            int count = DiaryDbHelper.countEntries(database);
            if (progressDialog != null) {
                progressDialog.setMax(count);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                OutputStream out = context.getContentResolver().openOutputStream(Uri.parse(uri));
                // Closing this writer in the finally block also closes the resolver's stream it
                // wraps.
                writer = new BufferedWriter(new OutputStreamWriter(out));
            } else {
                writer = new BufferedWriter(new FileWriter(exportFile));
            }

            StringBuilder entry = new StringBuilder();

            // SELECT * returns the columns in table order: _id, Date, Sys, Dia, Pulse, Weight and
            // Comment. Comment sits at index 6 because addCommentColumn appends it last.
            cursor = database.rawQuery("SELECT * FROM Diary ORDER BY Date;", null);

            int j = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row becomes E;Date;Sys;Dia;Pulse;Weight, plus ;Comment when the comment is
                // not NULL, which is the layout ImportTask parses. A comment that contains
                // semicolons still reads back whole, since the importer takes everything after the
                // weight separator.
                String comment = cursor.getString(6);

                entry.append("E;");
                entry.append(cursor.getString(1));       // Date
                entry.append(";");

                entry.append(cursor.getInt(2));         // Sys
                entry.append(";");
                entry.append(cursor.getInt(3));         // Dia
                entry.append(";");
                entry.append(cursor.getInt(4));         // Pulse
                entry.append(";");
                // %.1f uses the device locale, so a locale with decimal commas turns 72.5 into
                // "72,5". The replace gives "72.5" again, which Double.parseDouble accepts on
                // import.
                entry.append(String.format("%.1f", cursor.getDouble(5)).replace(",", "."));         // Weight with decimal .
                if (comment != null) {
                    entry.append(";");
                    entry.append(comment);
                }
                entry.append("\n");

                writer.append(entry);

                entry.delete(0, entry.length());       // Delete StringBuilder entry
                cursor.moveToNext();

                j = j + 1;
                publishProgress(j);
            }
        } catch (FileNotFoundException e) {
            // A message containing EACCES marks a denied file permission. Returning that exact
            // text makes onPostExecute show the access-denied dialog instead of a plain toast.
            if (e.getMessage().contains("EACCES")) {
                error = "EACCES";
                e.printStackTrace();
            } else {
                e.printStackTrace();
                error = e.getMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Flushing here writes the last buffered rows even after an exception. A failure while
            // closing replaces any earlier error text.
            try {
                if (writer!= null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            }
        }
        return error;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        database.close();
        // Without a dialog, nothing is shown and the callback is skipped.
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
        if (result == null) {
            // Only file mode before API 33 can reach this branch, since exportFile is null
            // otherwise. It offers to share the finished file.
            if (exportFile != null && exportFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.share)
                        .setMessage(
                                context.getResources().getString(R.string.file) +
                                        " \"" + exportFile + "\" " +
                                        context.getResources().getString(R.string.created) +
                                        "\n\n" +
                                        context.getResources().getString(R.string.sharefile)
                        )
                        .setPositiveButton(R.string.send_ok,
                                (dialogInterface, i) -> {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    // FileProv.getUriForFile turns the file into a URI under the
                                    // provider authority, and the read-permission flag lets the
                                    // chosen app open it.
                                    intent.putExtra(Intent.EXTRA_STREAM, FileProv.getUriForFile(context, "de.nornera.bloodpressure.provider", exportFile));
                                    intent.setType("text/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    try {
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(context, context.getResources().getString(R.string.file) + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
                } else {
                    String filename = "";
                    try {
                        // The toast names the last path segment of the picked URI. On a malformed
                        // URI the name stays empty.
                        filename = Paths.get(new URI(uri).getPath()).getFileName().toString();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.file) + " " + filename + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (result.equals("EACCES")) {
                DeviceUtils.showAccessDenied(context, exportFile != null ? exportFile.getAbsolutePath() : uri);
            } else {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }
            // Errors return before the callback, so onTaskFinished runs only after a successful
            // export or from onCancelled.
            return;
        }
        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Each call carries one value, the number of rows written so far.
        if (progressDialog != null && values != null && values.length == 1) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel. Since the dialog button uses
     * cancel(false), which does not interrupt doInBackground, this runs once the loop has ended. A
     * partly written blood.csv is deleted in file mode.
     */
    protected void onCancelled() {
        super.onCancelled();
        database.close();
        if (progressDialog != null) {
            progressDialog.setMessage(context.getString(R.string.export_dialog_cancel_message));
        }
        if (exportFile != null && exportFile.exists()) {
            exportFile.delete();
        }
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
        progressDialog.setTitle(R.string.export_dialog_title);
        progressDialog.setMessage(context.getString(R.string.export_dialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                (dialog, which) -> cancel(false)
        );
        progressDialog.show();
        // Opened on the main thread before doInBackground starts, and kept open until
        // onPostExecute or onCancelled.
        DiaryDbHelper dbHelper = new DiaryDbHelper(context);
        database = dbHelper.getReadableDatabase();
    }

}
