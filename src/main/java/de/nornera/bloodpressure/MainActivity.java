/*
 * Shows the blood pressure diary as a list, newest first, read from the Diary table of the SQLite
 * database opened in onCreate, and routes menu actions to dialogs, other activities and background
 * import, export and print jobs. The list adapter colours the systolic, diastolic and pulse
 * pressure cells through three static helpers. These helpers read the static darkTheme flag, which
 * onCreate loads from preferences before it applies the theme. reloadDiary and updateMenuState are
 * the two refresh points. onStart, deletions and onTaskFinished call them so the list, the entry
 * counter and the enabled menu items follow the row count and the storage permission. Settings,
 * the theme choice and the storage-declined flag persist in the default shared preferences.
 */
package de.nornera.bloodpressure;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import callback.ExportCallback;
import util.DeviceUtils;
import util.PermissionCallback;

public class MainActivity extends Activity implements PermissionCallback , ExportCallback
{
    /**
     * Opened writable in onCreate and closed in onDestroy; every query, delete and count in this
     * class goes through this one connection.
     */
    private SQLiteDatabase database;
    private TextView entryCountView;
    private ListView diaryList;
    /**
     * Created with no cursor; reloadDiary swaps in a fresh query result each time it runs.
     */
    private SimpleCursorAdapter diaryAdapter;
    private ImageView menuButton;
    private ImageView addButton;
    private Context context;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenuState(optionsMenu) calls made before
     * then do nothing.
     */
    private Menu optionsMenu;

    private SharedPreferences prefs;
    /**
     * Recomputed on each onStart from the API level and the runtime grant; it gates the import and
     * export menu items.
     */
    private boolean hasStoragePermission;
    /**
     * Set once the user denies the request, which stops onStart from asking again; it is written
     * to preferences so it survives restarts.
     */
    private boolean permStorageDeclined;
    /**
     * Loaded from the "Unit" preference; in the settings dialog 1 checks the mandatory button and
     * 2 the optional one. Being public static, it can be read without an instance of this
     * activity.
     */
    public static int unit;
    /**
     * 1 shows weight and 2 shows pulse pressure in the single extra column of a row layout that
     * has no separate pulse pressure view.
     */
    private int prefCol;
    private String userName;

    /**
     * Fixed shared-storage paths, set only below API 33; from API 33 on csvFile is null, xlsFile
     * stays unset, and the create-document picker supplies the target instead.
     */
    private File csvFile;
    private File xlsFile;

    private boolean fileChosen;

    /**
     * Static so the static colour helpers can read it; it holds whatever value onCreate last
     * loaded until the theme dialog changes it.
     */
    static boolean darkTheme;

    /**
     * Lets the TV popup menu reuse the same action handling as the options menu.
     */
    private class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            return handleMenuItem(item);
        }
    }

    private class OverflowButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Builds a fresh popup on each click, so its enabled states come from updateMenuState
            // at that moment rather than from optionsMenu.
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener());
            popupMenu.inflate(R.menu.main_menu);
            updateMenuState(popupMenu.getMenu());
            popupMenu.show();
        }
    }

    private class DiaryItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Tapping a row opens the editor for that row; id is the adapter's row id, which
            // CursorAdapter takes from the _id column.
            final Intent detailIntent = new Intent(context, NewEntryActivity.class);
            detailIntent.putExtra("EntryId", id);
            context.startActivity(detailIntent);
        }
    }

    private class DiaryMultiChoiceListener implements AbsListView.MultiChoiceModeListener
    {
        /**
         * Held between onCreateActionMode and onDestroyActionMode so selection changes can toggle
         * the edit item; it is null outside an active mode.
         */
        Menu menu = null;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
            if (menu != null) {
                // Editing works on a single row, so the item is hidden whenever zero or two or
                // more rows are checked.
                menu.findItem(R.id.action_edit).setVisible(diaryList.getCheckedItemCount() == 1);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            this.menu = menu;
            getMenuInflater().inflate(R.menu.main_cmenu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the action menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    AlertDialog.Builder deleteAlert = new AlertDialog.Builder(context);
                    deleteAlert.setTitle(context.getString(R.string.delete) + "?").setMessage(R.string.delete_entry)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Examine all ListView entries and delete the ones which are marked as selected
                                    for (int i = 0; i < diaryList.getCount(); i++) {
                                        if (diaryList.isItemChecked(i)) {
                                            // Deletes by the adapter's row id for each checked
                                            // position; the cursor is only re-queried after the
                                            // loop ends.
                                            database.delete("Diary", "_id=" + diaryList.getAdapter().getItemId(i), null);
                                        }
                                    }
                                    // Re-queries so the deleted rows vanish and the counter drops,
                                    // then refreshes the options menu because analysis, export and
                                    // print are disabled once the count reaches zero.
                                    reloadDiary();
                                    updateMenuState(optionsMenu);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    deleteAlert.create().show();
                    return true;

                case R.id.action_edit:
                    // Examine all ListView entries and edit the one which is currently marked as selected
                    for (int i = 0; i < diaryList.getCount(); i++) {
                        if (diaryList.isItemChecked(i)) {
                            final Intent detailIntent = new Intent(context, NewEntryActivity.class);
                            detailIntent.putExtra("EntryId", diaryList.getAdapter().getItemId(i));
                            context.startActivity(detailIntent);
                            // Ends the action mode, which clears the checked rows, before leaving
                            // for the editor.
                            mode.finish();
                            return true;
                        }
                    }
                    // Reached only if no row is checked.
                    return false;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            menu = null;
        }
    }

    private class AddEntryClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            final Intent detailIntent = new Intent(context, NewEntryActivity.class);
            // Passes -1 where the other editor launches pass a real row id.
            detailIntent.putExtra("EntryId", -1L);
            context.startActivity(detailIntent);
        }
    }

    /**
     * Caches a row's views in the view tag so bindView avoids a findViewById lookup on every
     * rebind.
     */
    private static class DiaryRowHolder
    {
        TextView dateView;
        TextView sysView;
        TextView diaView;
        TextView ppView;
        TextView pulseView;
        TextView weightView;
        TextView commentView;
    }

    /**
     * Binds rows by hand instead of through from/to, relying on the column positions of SELECT *
     * on Diary: 1 date, 2 systolic, 3 diastolic, 4 pulse, 5 weight, 6 comment.
     */
    private class DiaryCursorAdapter extends SimpleCursorAdapter
    {
        @Override
        public int getViewTypeCount()
        {
            // There is one row layout, so all recycled views share a single type.
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final String dateStr = cursor.getString(1);
            final int sysData = cursor.getInt(2);
            final int diaData = cursor.getInt(3);
            // Pulse pressure is derived, not stored: for 135 over 85 it is 50, which
            // pulsePressureColor puts in the normal band.
            final int ppData = sysData - diaData;
            final String commentData = cursor.getString(6);

            // Reorders a year-month-day hour:minute string by character position. It takes the day
            // from 8–9, the month from 5–6, the two-digit year from 2–3, the hour from 11–12 and
            // the minute from 14–15, giving day.month.yy hour:minute. A date string shorter than
            // 16 characters throws here.
            final String paddedDate = dateStr.substring(8, 10) + "." + dateStr.substring(5, 7) + "." + dateStr.substring(2, 4) + " " + dateStr.substring(11, 13) + ":" + dateStr.substring(14, 16);

            // The tag is set in newView, so recycled views arrive here with the holder already
            // attached.
            final DiaryRowHolder holder = (DiaryRowHolder) view.getTag();

            holder.dateView.setText(paddedDate);
            holder.sysView.setText(String.valueOf(sysData));
            holder.sysView.setBackgroundColor(systolicColor(MainActivity.this.context, sysData));
            holder.diaView.setText(String.valueOf(diaData));
            holder.diaView.setBackgroundColor(diastolicColor(MainActivity.this.context, diaData));
            // ppView is null when the inflated main_one_line has no txtPP view; the weight view
            // then shows either weight or pulse pressure, depending on prefCol.
            if (holder.ppView != null) {
                // Layout with its own pulse pressure column
                holder.ppView.setText(String.valueOf(ppData));
                holder.ppView.setBackgroundColor(pulsePressureColor(MainActivity.this.context, ppData));
                // A weight of -1.0 marks an entry without weight and is shown as an empty cell.
                // "%.1f" follows the default locale, so a comma separator is swapped for a dot:
                // 72.5 printed as 72,5 becomes 72.5.
                if (cursor.getDouble(5) != -1.0) {
                    holder.weightView.setText(String.format("%.1f", cursor.getDouble(5)).replace(",", "."));
                }
                else {
                    holder.weightView.setText("");
                }
            }
            else {
                // Layout with one column for the preferred value
                if (prefCol == 1) {
                    if (cursor.getDouble(5) != -1.0) {
                        holder.weightView.setText(String.format("%.1f", cursor.getDouble(5)).replace(",", "."));
                    }
                    else {
                        holder.weightView.setText("");
                    }
                }
                else {
                    // Any prefCol other than 1 puts the coloured pulse pressure into the weight
                    // view.
                    holder.weightView.setText(String.valueOf(ppData));
                    holder.weightView.setBackgroundColor(pulsePressureColor(MainActivity.this.context, ppData));
                }
            }

            holder.pulseView.setText(String.valueOf(cursor.getInt(4)));

            // A null comment hides the view so the row takes no extra height; VISIBLE is set
            // explicitly because a recycled view may have been hidden.
            if (commentData == null) {
                holder.commentView.setVisibility(View.GONE);
            }
            else {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(commentData);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final DiaryRowHolder holder = new DiaryRowHolder();
            // The layout is resolved through resources, and whether it contains txtPP decides
            // which branch bindView takes.
            final View view = LayoutInflater.from(context).inflate(R.layout.main_one_line, parent, false);
            holder.dateView = view.findViewById(R.id.txtDate);
            holder.sysView = view.findViewById(R.id.txtSys);
            holder.diaView = view.findViewById(R.id.txtDia);
            holder.ppView = view.findViewById(R.id.txtPP);
            holder.pulseView = view.findViewById(R.id.txtPulse);
            holder.weightView = view.findViewById(R.id.txtWeight);
            holder.commentView = view.findViewById(R.id.txtComment);
            view.setTag(holder);
            return view;
        }

        /**
         * Private, so only this activity builds it, in onCreate.
         */
        private DiaryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }
    }

    /**
     * Maps systolic mmHg to one of six colour bands by the first threshold met, from the top down:
     * 180 and up stage3, 160 stage2, 140 stage1, 130 highnormal, 120 normal, and optimal below
     * that. For example, 145 fails 180 and 160 and lands on stage1. Each band picks its _d colour
     * when darkTheme is set.
     */
    public static int systolicColor(Context context, int sys)
    {
        if (sys >= 180) {
            return context.getResources().getColor(darkTheme ? R.color.stage3_d : R.color.stage3);
        }
        else {
            if (sys >= 160) {
                return context.getResources().getColor(darkTheme ? R.color.stage2_d : R.color.stage2);
            }
            else {
                if (sys >= 140) {
                    return context.getResources().getColor(darkTheme ? R.color.stage1_d : R.color.stage1);
                }
                else {
                    if (sys >= 130) {
                        return context.getResources().getColor(darkTheme ? R.color.highnormal_d : R.color.highnormal);
                    }
                    else {
                        if (sys >= 120) {
                            return context.getResources().getColor(darkTheme ? R.color.normal_d : R.color.normal);
                        }
                        else {
                            return context.getResources().getColor(darkTheme ? R.color.optimal_d : R.color.optimal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same six bands for diastolic values, with thresholds 110, 100, 90, 85 and 80; a
     * value of 87 passes 85 and gets highnormal.
     */
    public static int diastolicColor(Context context, int dia)
    {
        if (dia >= 110) {
            return context.getResources().getColor(darkTheme ? R.color.stage3_d : R.color.stage3);
        }
        else {
            if (dia >= 100) {
                return context.getResources().getColor(darkTheme ? R.color.stage2_d : R.color.stage2);
            }
            else {
                if (dia >= 90) {
                    return context.getResources().getColor(darkTheme ? R.color.stage1_d : R.color.stage1);
                }
                else {
                    if (dia >= 85) {
                        return context.getResources().getColor(darkTheme ? R.color.highnormal_d : R.color.highnormal);
                    }
                    else {
                        if (dia >= 80) {
                            return context.getResources().getColor(darkTheme ? R.color.normal_d : R.color.normal);
                        }
                        else {
                            return context.getResources().getColor(darkTheme ? R.color.optimal_d : R.color.optimal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses five bands with no highnormal step: 90 and up stage3, 75 stage2, 65 stage1, 45 normal,
     * and optimal below that. A negative value, where diastolic exceeds systolic, also falls to
     * optimal.
     */
    public static int pulsePressureColor(Context context, int pulsepressure)
    {
        if (pulsepressure >= 90) {
            return context.getResources().getColor(darkTheme ? R.color.stage3_d : R.color.stage3);
        }
        else {
            if (pulsepressure >= 75) {
                return context.getResources().getColor(darkTheme ? R.color.stage2_d : R.color.stage2);
            }
            else {
                if (pulsepressure >= 65) {
                    return context.getResources().getColor(darkTheme ? R.color.stage1_d : R.color.stage1);
                }
                else {
                    if (pulsepressure >= 45) {
                        return context.getResources().getColor(darkTheme ? R.color.normal_d : R.color.normal);
                    }
                    else {
                        return context.getResources().getColor(darkTheme ? R.color.optimal_d : R.color.optimal);
                    }
                }
            }
        }
    }

    private void reloadDiary()
    {
        // Orders entries newest first. changeCursor closes the previous cursor, so the adapter
        // takes over the returned one.
        final Cursor c = database.rawQuery("SELECT * FROM Diary ORDER BY Date DESC;", null);
        diaryAdapter.changeCursor(c);
        diaryAdapter.notifyDataSetChanged();
        // The counter shows the number of rows just queried, which is 0 for an empty diary.
        entryCountView.setText(String.format("%d", c.getCount()));
    }

    private void updateMenuState(Menu menu)
    {
        // This is null for the options menu until onCreateOptionsMenu has stored it.
        if (menu == null) {
            return;
        }
        // Each countEntries call queries the database. Analysis, export, Excel export and print
        // are enabled only while at least one entry exists.
        menu.findItem(R.id.action_analysis).setEnabled(DiaryDbHelper.countEntries(database)!=0);
        if (hasStoragePermission) {
            // From KitKat on, import goes through the system picker, so any file may be chosen.
            // Below that it can only read the fixed csvFile, so the item is enabled only when that
            // file exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                menu.findItem(R.id.action_import).setEnabled(true);
            }
            else {
                menu.findItem(R.id.action_import).setEnabled(csvFile.exists());
            }
        }
        else {
            menu.findItem(R.id.action_import).setEnabled(false);
        }
        menu.findItem(R.id.action_export).setEnabled(DiaryDbHelper.countEntries(database)!=0 && hasStoragePermission);
        menu.findItem(R.id.action_excel).setEnabled(DiaryDbHelper.countEntries(database)!=0 && hasStoragePermission);
        // Printing uses PrintManager, which needs KitKat, and the item is hidden on TV and watch
        // devices.
        menu.findItem(R.id.action_print).setVisible((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !DeviceUtils.isTv(context) && !DeviceUtils.isWatch(context));
        menu.findItem(R.id.action_print).setEnabled(DiaryDbHelper.countEntries(database) != 0);
        // Offers a manual permission request only while storage access is missing.
        menu.findItem(R.id.action_get_permissions).setVisible(!hasStoragePermission);
        menu.findItem(R.id.action_selecttheme).setVisible(!DeviceUtils.isTv(context) && !DeviceUtils.isWatch(context));
        menu.findItem(R.id.action_nornera).setVisible(!DeviceUtils.isWatch(context));
    }

    /**
     * Shared by the options menu and the TV popup; it returns true for handled items and false for
     * anything else, so the framework can continue.
     */
    private boolean handleMenuItem(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_selecttheme:
                showThemeDialog();
                return true;

            case R.id.action_analysis:
                final Intent intent = new Intent(context, StatisticsActivity.class);
                context.startActivity(intent);
                return true;

            case R.id.action_import:
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                    pickImportFile();
                }
                else {
                    showImportDialog();
                }
                return true;

            case R.id.action_export:
                // From API 33 the user picks the target through a create-document request, and
                // request code 789 leads onActivityResult to run ExportTask on the returned URI.
                // Older versions write straight to csvFile.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    startCreateDocument("blood-" + DeviceUtils.getDateString() + ".csv", 789);
                }
                else {
                    new ExportTask(context, MainActivity.this, MainActivity.this.csvFile.toString()).execute();
                }
                return true;

            case R.id.action_excel:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The spreadsheet export follows the same flow, with request code 123 leading
                    // to ExcelExportTask.
                    startCreateDocument("blood-" + DeviceUtils.getDateString() + ".xls", 123);
                }
                else {
                    new ExcelExportTask(context, MainActivity.this.xlsFile.toString()).execute();
                }
                return true;

            case R.id.action_print:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PrintManager printManager = (PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);
                    // DiaryPrintAdapter receives the saved user name for the printout.
                    printManager.print(getString(R.string.app_name), new DiaryPrintAdapter(this, 1, this.userName), null);
                }
                return true;

            case R.id.action_settings:
                showSettingsDialog();
                return true;

            case R.id.action_nornera:
                DeviceUtils.showDeveloperPage(context);
                return true;

            case R.id.action_get_permissions:
                // Clearing the flag lets the user retry after an earlier denial; another denial
                // sets it back through onPermissionDenied.
                permStorageDeclined = false;
                DeviceUtils.requestPermission(MainActivity.this.context, 1, this);
                return true;

            case R.id.action_legend:
                showLegend();
                return true;

            default:
                return false;
        }
    }

    /**
     * Only reached on API 33 and above, from handleMenuItem; the id passed in decides which export
     * onActivityResult starts.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startCreateDocument(String filename, int id)
	{
		final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_TITLE, filename);
		// EXTRA_MIME_TYPES repeats the text filter for providers that read the list rather than
		// the type.
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
		
		// Suggest the public documents directory as starting point
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));

		// The result comes back to onActivityResult with the same id as its request code.
		startActivityForResult(intent, id);
	}
	
    /**
     * The import path below KitKat: it asks for confirmation, then reads the fixed csvFile. If the
     * file has disappeared since the menu was built, confirming does nothing.
     */
    private void showImportDialog()
    {
        final AlertDialog.Builder importAlert = new AlertDialog.Builder(context);
        importAlert.setTitle(R.string.doimport)
                .setMessage(R.string.importmsg)
                .setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (csvFile.exists()) {
                            new ImportTask(context, MainActivity.this, csvFile.toString()).execute();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        importAlert.show();
    }
	
    /**
     * Builds the radio group in code; the chosen theme is only applied by setTheme in the next
     * onCreate.
     */
    private void showThemeDialog()
    {
		final AlertDialog.Builder themeDialog = new AlertDialog.Builder(this);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(25, 16, 0, 16);

		final RadioGroup g = new RadioGroup(this);
		g.setPadding(0, 10, 0, 0);

		final RadioButton lightTheme = new RadioButton(this);
		lightTheme.setText(R.string.lighttheme);
		g.addView(lightTheme);

		final RadioButton darkThemeBtn = new RadioButton(this);
		darkThemeBtn.setText(R.string.darktheme);
		g.addView(darkThemeBtn);

		if (darkTheme) {
			darkThemeBtn.setChecked(true);
		}
		else {
			lightTheme.setChecked(true);
		}

		layout.addView(g);

		themeDialog.setTitle(R.string.select_theme).setView(layout)
				.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// The old value is compared before darkTheme is overwritten, so the hint
						// toast appears only when the choice actually differs.
						boolean changed = (darkTheme != darkThemeBtn.isChecked());
						// Because the flag is static, the colour helpers return the new variants
						// on the next rebind, even before the theme itself switches.
						darkTheme = darkThemeBtn.isChecked();
						final SharedPreferences.Editor e = prefs.edit();
						e.putBoolean("DarkTheme", darkTheme);
						e.apply();
						if (changed) {
							Toast.makeText(context, R.string.themehint, Toast.LENGTH_LONG).show();
						}
						dialog.cancel();
					}
				});

		themeDialog.create().show();
    }
	
    /**
     * Offers three settings in a scrolling dialog: weight mandatory or optional, the preferred
     * column, and the name used on printouts.
     */
    private void showSettingsDialog()
    {
        final AlertDialog.Builder settingsDialog = new AlertDialog.Builder(this);
		
		final ScrollView sv = new ScrollView(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(25, 0, 0, 0);
		
		// TV and watch devices get a white background behind the views built here.
		if (DeviceUtils.isTv(context) || DeviceUtils.isWatch(context)) {
            layout.setBackgroundColor(Color.WHITE);
        }

        final TextView weight = new TextView(this);
        weight.setText(R.string.weight_long);
        weight.setTextSize(16);
        weight.setTypeface(null, Typeface.BOLD);
        weight.setPadding(0, 25, 0, 0);
        layout.addView(weight);

		final RadioGroup g1 = new RadioGroup(this);
		g1.setPadding(0, 10, 0, 25);

		final RadioButton mandatory = new RadioButton(this);
		mandatory.setText(R.string.mandatory);
		g1.addView(mandatory);

		final RadioButton optional = new RadioButton(this);
		optional.setText(R.string.optional);
		g1.addView(optional);

		// A stored value other than 1 or 2 leaves both buttons unchecked.
		switch (unit) {
		case 1:
			mandatory.setChecked(true);
			break;
		case 2:
			optional.setChecked(true);
			break;
		}
		layout.addView(g1);
			
		final TextView prefcol = new TextView(this);
        prefcol.setText(R.string.prefcol);
        prefcol.setTextSize(16);
        prefcol.setTypeface(null, Typeface.BOLD);
        layout.addView(prefcol);

        final TextView prefcolhint = new TextView(this);
        // The column header is relabelled only in onCreate, hence the restart hint, while row
        // cells read prefCol on each bind.
        prefcolhint.setText(R.string.restart);
        layout.addView(prefcolhint);

        final RadioGroup g2 = new RadioGroup(this);
        g2.setPadding(0, 10, 0, 25);

        final RadioButton weightPref = new RadioButton(this);
		weightPref.setText(R.string.weight_long);
        g2.addView(weightPref);

        final RadioButton pulsePressurePref = new RadioButton(this);
		pulsePressurePref.setText(R.string.pp_long);
        g2.addView(pulsePressurePref);

        switch (prefCol) {
			case 1:
				weightPref.setChecked(true);
				break;
			case 2:
				pulsePressurePref.setChecked(true);
				break;
        }
        layout.addView(g2);
			
		final TextView name = new TextView(this);
        name.setText(R.string.name_printout);
        name.setTextSize(16);
        name.setTypeface(null, Typeface.BOLD);
        layout.addView(name);

        final EditText input = new EditText(this);
        input.setText(this.userName);
        layout.addView(input);
		
        sv.addView(layout);

		settingsDialog.setTitle(R.string.settings).setView(sv)
				.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						// Only the mandatory button maps to 1; anything else, including neither
						// button checked, saves 2. Likewise, prefCol becomes 2 only for the pulse
						// pressure button.
						if (mandatory.isChecked()) {
							unit = 1;
						}
						else {
							unit = 2;
						}
						if (pulsePressurePref.isChecked()) {
							prefCol = 2;
						}
						else {
							prefCol = 1;
						}
						userName = input.getText().toString();
						// The fields are already updated before apply writes them, so the rest of
						// this session uses the new values at once.
						final SharedPreferences.Editor e = prefs.edit();
						e.putInt("Unit", unit);
						e.putInt("PrefCol", prefCol);
						e.putString("UserName", userName);
						e.apply();
						dialog.cancel();
					}
				});

		settingsDialog.create().show();
    }

	/**
	 * Fills the legend's pulse pressure ranges in code and colours each swatch with the same
	 * resources the colour helpers use.
	 */
	private void showLegend()
    {
		final LayoutInflater inflater = getLayoutInflater();
		final View alertLayout = inflater.inflate(R.layout.alert_legend, null);
		TextView txtPPOptimal = alertLayout.findViewById(R.id.txtPPOptimal);
		TextView txtPPNormal = alertLayout.findViewById(R.id.txtPPNormal);
		TextView txtPPElevated1 = alertLayout.findViewById(R.id.txtPPElevated1);
		TextView txtPPElevated2 = alertLayout.findViewById(R.id.txtPPElevated2);
		TextView txtPPElevated3 = alertLayout.findViewById(R.id.txtPPElevated3);
		// These labels mirror pulsePressureColor: below 45 optimal, 45–64 normal, 65–74 stage1,
		// 75–89 stage2, 90 and up stage3.
		txtPPOptimal.setText("\u25BC 45");
		txtPPNormal.setText("45-64");
		txtPPElevated1.setText("65-74");
		txtPPElevated2.setText("75-89");
		txtPPElevated3.setText("90 \u25B2");
		LinearLayout llLegend2 = alertLayout.findViewById(R.id.llLegend2);
		LinearLayout llLegend3 = alertLayout.findViewById(R.id.llLegend3);
		LinearLayout llLegend4 = alertLayout.findViewById(R.id.llLegend4);
		LinearLayout llLegend5 = alertLayout.findViewById(R.id.llLegend5);
		LinearLayout llLegend6 = alertLayout.findViewById(R.id.llLegend6);
		LinearLayout llLegend7 = alertLayout.findViewById(R.id.llLegend7);
		LinearLayout llLegend8 = alertLayout.findViewById(R.id.llLegend8);
		LinearLayout llLegend9 = alertLayout.findViewById(R.id.llLegend9);
		LinearLayout llLegend10 = alertLayout.findViewById(R.id.llLegend10);
		LinearLayout llLegend11 = alertLayout.findViewById(R.id.llLegend11);
		LinearLayout llLegend12 = alertLayout.findViewById(R.id.llLegend12);
		// Swatches 2 to 7 follow the six systolic and diastolic bands, from optimal to stage3.
		llLegend2.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.optimal_d : R.color.optimal));
		llLegend3.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.normal_d : R.color.normal));
		llLegend4.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.highnormal_d : R.color.highnormal));
		llLegend5.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.stage1_d : R.color.stage1));
		llLegend6.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.stage2_d : R.color.stage2));
		llLegend7.setBackgroundColor(this.getResources().getColor(darkTheme ? R.color.stage3_d : R.color.stage3));
		// Swatches 8 to 12 are the five pulse pressure bands; the negated test picks the same
		// colours as the lines above.
		llLegend8.setBackgroundColor(this.getResources().getColor(!darkTheme ? R.color.optimal : R.color.optimal_d));
		llLegend9.setBackgroundColor(this.getResources().getColor(!darkTheme ? R.color.normal : R.color.normal_d));
		llLegend10.setBackgroundColor(this.getResources().getColor(!darkTheme ? R.color.stage1 : R.color.stage1_d));
		llLegend11.setBackgroundColor(this.getResources().getColor(!darkTheme ? R.color.stage2 : R.color.stage2_d));
		llLegend12.setBackgroundColor(this.getResources().getColor(!darkTheme ? R.color.stage3 : R.color.stage3_d));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.legend).setView(alertLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The handler is empty because the dialog closes itself when the button is
					// clicked.
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});

		builder.create().show();
    }

	/**
	 * Used from KitKat on. The broad type plus the text MIME list lets providers offer text files;
	 * the chooser wraps the request, and code 456 brings the result back to onActivityResult.
	 */
	private void pickImportFile()
	{
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/*"});

		startActivityForResult(Intent.createChooser(intent, "Choose file"), 456);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Import goes ahead only on RESULT_OK; a cancelled pick leaves nothing to do.
		if (requestCode == 456) {
			if (resultCode == RESULT_OK) {
				fileChosen = true;
				if (data == null) {
					Toast.makeText(context, "Internal error (No data).", Toast.LENGTH_LONG).show();
					return;
				}
				final AlertDialog.Builder importAlert = new AlertDialog.Builder(this.context);
				// Asks for confirmation first, then hands ImportTask the picker's URI string in
				// place of a file path.
				importAlert.setTitle(R.string.doimport).setMessage(R.string.importmsg).setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						new ImportTask(context, MainActivity.this, data.getDataString()).execute();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				importAlert.show();
			}
		}
		else if (requestCode == 789) {
			// Each export runs whenever the result carries data; a request that returns no data
			// stops here.
			if (data == null) {
				return;
			}
			new ExportTask(context, this, data.getDataString()).execute();
		}
		else if (requestCode == 123) {
			if (data == null) {
				return;
			}
			new ExcelExportTask(context, data.getDataString()).execute();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Stored because the inner listeners and dialogs use it as their Context.
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // With no saved choice, the default follows the system night mode, except on TV and watch
        // devices, which start light.
        darkTheme = prefs.getBoolean("DarkTheme", (nightMode == Configuration.UI_MODE_NIGHT_YES) && !DeviceUtils.isTv(context) && !DeviceUtils.isWatch(context));
        // setTheme has to come before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        if (darkTheme) {
            // Apply the dark theme
            this.setTheme(R.style.DarkTheme);
        }
        else {
            if (DeviceUtils.isTv(context)) {
                // Apply different theme for TV
                this.setTheme(R.style.AppThemeTV);
            }
        }
        optionsMenu = null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " (v5.2)");
        
        diaryList = findViewById(R.id.lstDiary);
        menuButton = findViewById(R.id.imgButtonMenu);
        addButton = findViewById(R.id.imgButtonAdd);
        entryCountView = findViewById(R.id.txtEntryCnt);

        database = new DiaryDbHelper(this).getWritableDatabase();

        final String[] from = new String[] {"Date", "Sys", "Dia", "Pulse", "Weight"};

        // The cursor starts as null and is first supplied by reloadDiary in onStart. The flag
        // registers a content observer. "to" is null because bindView fills every view itself.
        diaryAdapter = new DiaryCursorAdapter(this, R.layout.main_one_line, null, from, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        diaryList.setAdapter(diaryAdapter);
        // A long press starts the multi-select action mode that DiaryMultiChoiceListener handles.
        diaryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        permStorageDeclined = prefs.getBoolean("PermStorageDeclined", false);
        unit = prefs.getInt("Unit", 1);
        prefCol = prefs.getInt("PrefCol", 1);
		// Only the layout with no separate pulse pressure header gets its weight header relabelled
		// when pulse pressure is preferred.
		if (findViewById(R.id.txtColPP) == null && prefCol == 2) {
			TextView tv = findViewById(R.id.txtColWeight);
			tv.setText(getText(R.string.pp));
		}
        userName = prefs.getString("UserName", "");

        // From Android 13 (Level 33) on no shared file paths are used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            csvFile = null;
        }
        else {
            File docdir;
            // API 30 and above use the public Documents folder; older versions use the root of
            // external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                docdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }
            else {
                docdir = Environment.getExternalStorageDirectory();
            }
            csvFile = new File(docdir, "blood.csv");
            xlsFile = new File(docdir, "blood.xls");
        }
        fileChosen = false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is kept so later refreshes (onStart, deletion, task completion) can update it.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        optionsMenu = menu;
        updateMenuState(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Closed on destroy rather than on stop, since onStart reloads the list through the same
        // connection when the activity returns.
        database.close();

        final SharedPreferences.Editor e = prefs.edit();
        // Unit is saved here again alongside the declined flag; the settings dialog also saves it
        // as soon as it changes.
        e.putBoolean("PermStorageDeclined", permStorageDeclined);
        e.putInt("Unit", unit);
        e.apply();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reloads on every start so entries added or edited in NewEntryActivity show up on return.
        reloadDiary();
        if (DeviceUtils.isTv(context)) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new OverflowButtonListener());
        }
        else {
            // Other devices use the options menu
            menuButton.setVisibility(View.GONE);
        }
        // Listeners are set here and removed in onStop, so no click reaches the activity while it
        // is stopped.
        addButton.setOnClickListener(new AddEntryClickListener());
        diaryList.setOnItemClickListener(new DiaryItemClickListener());
        diaryList.setMultiChoiceModeListener(new DiaryMultiChoiceListener());
        // API 33 and above, and versions below M, are treated as having storage access; between
        // them, the runtime grant of WRITE_EXTERNAL_STORAGE decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasStoragePermission = true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasStoragePermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        else {
            hasStoragePermission = true;
        }
        if (!hasStoragePermission && !permStorageDeclined) {
            // Ask for the storage permission unless it was declined before
            DeviceUtils.requestPermission(MainActivity.this.context, 1, this);
        }
        // Refreshes the menu for the new permission state; this does nothing while optionsMenu is
        // still null.
        updateMenuState(optionsMenu);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        menuButton.setOnClickListener(null);
        addButton.setOnClickListener(null);
        diaryList.setOnItemClickListener(null);
        diaryList.setMultiChoiceModeListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return handleMenuItem(item);
    }

    @Override
    public void onPermissionDenied(int permission)
    {
        // Clears the permission flag and records the denial, so onStart will not ask again on the
        // next start.
        hasStoragePermission = false;
        permStorageDeclined = true;

        final AlertDialog.Builder importAlert = new AlertDialog.Builder(context);
        importAlert.setTitle(R.string.disabled_functionality).setMessage(R.string.nostoragepermission)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        importAlert.create().show();

        // Saved now as well as in onDestroy, so the denial is kept even if onDestroy never runs.
        final SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("PermStorageDeclined", permStorageDeclined);
        e.apply();
    }

    @Override
    public void onTaskFinished()
    {
        // Runs after a background task. It refreshes both the menu and the list, so any change in
        // the entry count shows in the rows, the counter and the enabled items.
        updateMenuState(optionsMenu);
        reloadDiary();
    }
}
