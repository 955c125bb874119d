/*
 * Provides the form for creating or editing one blood pressure diary entry, stored through
 * DiaryDbHelper. onCreate reads the "EntryId" intent extra: -1 starts a new entry set to the
 * current time rounded to a quarter hour, and any other value loads that stored row into the
 * fields. The fields year to minute hold the chosen timestamp; the date and time picker listeners
 * change them, and the save listener formats them. Click listeners exist only between onStart and
 * onStop, and the database stays open from onCreate until onDestroy.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import util.DeviceUtils;

public class NewEntryActivity extends Activity {


	private SQLiteDatabase database;
	private Context context;
	private TextView dateText;
	private TextView timeText;
	private ImageView dateIcon;
	private ImageView timeIcon;
	private EditText sysInput;
	private EditText diaInput;
	private EditText pulseInput;
	private EditText weightInput;
	private EditText commentInput;
	private Button saveButton;
	/**
	 * Month is 1-based (1 to 12) and hour runs 0 to 23, the same form used in the saved timestamp
	 * string.
	 */
	private int year, month, day, hour, minute;
	/**
	 * -1 means a new entry; any other value is the id of the row being edited.
	 */
	private long entryId;


	private void updateDateText() {
		// The Date constructor counts years from 1900 and months from 0, so year 2024 with month 3
		// becomes Date(124, 2, ...).
		final Date date = new Date(year-1900, month-1, day, hour, minute);
		final String dateString = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
		dateText.setText(dateString);
	}


	private void updateTimeText() {
		final Date date = new Date(year-1900, month-1, day, hour, minute);
		final String timeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(date);
		timeText.setText(timeString);
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Kept so the inner listener classes can use the activity as a Context for toasts and
		// device checks.
		context = this;

		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it.
		if (MainActivity.darkTheme)
			setTheme(R.style.DarkTheme);
		else if (DeviceUtils.isTv(this))
			setTheme(R.style.AppThemeTV);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_entry);

		// One writable database is used for every read and write in this activity and is closed in
		// onDestroy.
		database = new DiaryDbHelper(context).getWritableDatabase();

		dateText = findViewById(R.id.txtDate);
		timeText = findViewById(R.id.txtTime);
		dateIcon = findViewById(R.id.imgDate);
		timeIcon = findViewById(R.id.imgTime);
		sysInput = findViewById(R.id.edtSys);
		diaInput = findViewById(R.id.edtDia);
		pulseInput = findViewById(R.id.edtPulse);
		weightInput = findViewById(R.id.edtWeight);
		commentInput = findViewById(R.id.edtComment);
		saveButton = findViewById(R.id.btnSaveEntryId);

		if (MainActivity.darkTheme) {
			dateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_date_range_white_24dp));
			timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_access_time_white_24dp));
		}

		final Calendar calendar = Calendar.getInstance();
		// When the extra is missing, the default 0 is not -1, so the edit branch runs.
		entryId = getIntent().getLongExtra("EntryId", 0);

		if (entryId != -1) {
			//Entry auf dem Bildschirm
			setTitle(R.string.title_activity_edit_entry);
			// The stored date is cut at fixed positions, so it must look like the string built on
			// save, e.g. "2024-03-05T14:30:00" gives 2024, 3, 5, 14, 30.
			final String oldDate = DiaryDbHelper.getDate(database, entryId);
			year = Integer.parseInt(oldDate.substring(0, 4));
			month = Integer.parseInt(oldDate.substring(5, 7));
			day = Integer.parseInt(oldDate.substring(8, 10));
			hour = Integer.parseInt(oldDate.substring(11, 13));
			minute = Integer.parseInt(oldDate.substring(14, 16));
			sysInput.setText(String.valueOf(DiaryDbHelper.getSys(database, entryId)));
			diaInput.setText(String.valueOf(DiaryDbHelper.getDia(database, entryId)));
			pulseInput.setText(String.valueOf(DiaryDbHelper.getPulse(database, entryId)));
			// A stored weight of -1 means no weight and is shown as an empty field.
			if (DiaryDbHelper.getWeight(database, entryId) != -1) weightInput.setText(String.valueOf(DiaryDbHelper.getWeight(database, entryId)));
			else weightInput.setText("");
			commentInput.setText(DiaryDbHelper.getComment(database, entryId));
		} else {
			//neuer Eintrag
			setTitle(R.string.title_activity_new_entry);

			//aktuelle Zeit auf nächste Viertelstunde runden
			minute = calendar.get(Calendar.MINUTE);
			// Rounds to the nearest quarter hour: minute 37 gives mod 7, so 7 is subtracted and
			// the result is 30; minute 38 gives mod 8, so 7 is added and the result is 45.
			// Calendar.add carries over, so 23:53 becomes 00:00 of the next day, which is why all
			// fields are read after the add.
			int mod = minute % 15;
			if (mod >= 8)
				calendar.add(Calendar.MINUTE, 15 - mod);
			else
				calendar.add(Calendar.MINUTE, -mod);

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; //0 = Januar
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			sysInput.setText("");
			diaInput.setText("");
			pulseInput.setText("");
			// With unit 1, the weight field is prefilled from that day's stored weight.
			if (MainActivity.unit == 1) weightInput.setText(DiaryDbHelper.getWeightOnDate(database, year, month, day));
			else weightInput.setText("");
			commentInput.setText("");
		}

		DeviceUtils.configureEditText(commentInput);

		// On TV or keyboard-only devices, the date and time texts get backgrounds and become
		// focusable so they can be reached without touch. setBackground exists only from API 16,
		// so older versions use setBackgroundDrawable.
		if (DeviceUtils.isTv(context) || DeviceUtils.isKeyboardOnly(context)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				saveButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button2));
				dateText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.textbkg));
				timeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.textbkg));
			} else {
				saveButton.setBackground(context.getResources().getDrawable(R.drawable.button2));
				dateText.setBackground(context.getResources().getDrawable(R.drawable.textbkg));
				timeText.setBackground(context.getResources().getDrawable(R.drawable.textbkg));
			}
			dateText.setFocusable(true);
			timeText.setFocusable(true);
			sysInput.requestFocus();
		}
		updateDateText();
		updateTimeText();

		// From Android P on, focus always starts in the systolic field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sysInput.requestFocus();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached on every start and removed in onStop, so clicks are handled only
		// while the activity is visible.
		dateText.setOnClickListener(new DatePickerClickListener());
		dateIcon.setOnClickListener(new DatePickerClickListener());
		timeText.setOnClickListener(new TimePickerClickListener());
		timeIcon.setOnClickListener(new TimePickerClickListener());
		saveButton.setOnClickListener(new SaveEntryClickListener());
	}


	@Override
	protected void onStop() {
		super.onStop();
		dateText.setOnClickListener(null);
		dateIcon.setOnClickListener(null);
		timeText.setOnClickListener(null);
		timeIcon.setOnClickListener(null);
		saveButton.setOnClickListener(null);
	}


	private class DatePickerClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Each click builds a new dialog and listener, so the dateSet flag starts false again
			// for every dialog. DatePickerDialog takes a 0-based month, hence month - 1.
			final DatePickerDialog dialog = new DatePickerDialog(NewEntryActivity.this, new DatePickerDialog.OnDateSetListener() {

				boolean dateSet = false;

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					//onDateSet nur beim ersten Aufruf verarbeiten
					if (dateSet) return;

					dateSet = true;
					NewEntryActivity.this.year = year;
					NewEntryActivity.this.month = monthOfYear + 1;
					NewEntryActivity.this.day = dayOfMonth;
					updateDateText();
				}
			}, year, month - 1, day);

			if (DeviceUtils.isTv(context) || DeviceUtils.isKeyboardOnly(context)) {
				// Key and remote input uses spinners instead of the calendar grid.
				dialog.getDatePicker().setSpinnersShown(true);
				dialog.getDatePicker().setCalendarViewShown(false);
			}

			dialog.show();
			// Focuses the OK button after show so a single key press confirms.
			if (DeviceUtils.isTv(context) || DeviceUtils.isKeyboardOnly(context))
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
		}
	}


	private class TimePickerClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// The final true argument opens the dialog in 24-hour mode, matching hour 0 to 23.
			final TimePickerDialog dialog = new TimePickerDialog(NewEntryActivity.this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					hour = hourOfDay;
					NewEntryActivity.this.minute = minute;
					updateTimeText();
				}
			}, hour, minute, true);

			dialog.show();
			if (DeviceUtils.isTv(context) || DeviceUtils.isKeyboardOnly(context))
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
		}
	}


	private class SaveEntryClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			//leer?
			int sysInt = 0, diaInt = 0, pulseInt = 0;
			// -1 stays as the "no weight" value when the weight field is empty.
			double weightDouble = -1;

			// Empty fields are checked before parsing so they get the not_empty message and not an
			// invalid-value one.
			if (sysInput.getText().toString().trim().equals("")
					|| diaInput.getText().toString().trim().equals("")
					|| pulseInput.getText().toString().trim().equals("")) {
				Toast.makeText(context, R.string.not_empty, Toast.LENGTH_LONG).show();
				return ;
			}
			// With unit 1, a weight is also required.
			if (MainActivity.unit == 1 && weightInput.getText().toString().trim().equals("")) {
				Toast.makeText(context, R.string.not_empty2, Toast.LENGTH_LONG).show();
				return ;
			}

			// Builds the timestamp that onCreate later cuts apart by position, e.g. 2024, 3, 5,
			// 14, 7 gives "2024-03-05T14:07:00".
			final String dateTime = String.format("%04d-%02d-%02dT%02d:%02d:00", year, month, day, hour, minute);

			try {
				// Text that is not an integer throws, which shows the matching toast and leaves
				// the form open.
				sysInt = Integer.valueOf(sysInput.getText().toString());
			} catch (Exception e) {
				Toast.makeText(context, R.string.invalid_sys, Toast.LENGTH_LONG).show();
				return ;
			}
			try {
				diaInt = Integer.valueOf(diaInput.getText().toString());
			} catch (Exception e) {
				Toast.makeText(context, R.string.invalid_dia, Toast.LENGTH_LONG).show();
				return ;
			}
			try {
				pulseInt = Integer.valueOf(pulseInput.getText().toString());
			} catch (Exception e) {
				Toast.makeText(context, R.string.invalid_pulse, Toast.LENGTH_LONG).show();
				return ;
			}
			try {
				if (!weightInput.getText().toString().trim().equals("")) weightDouble = Double.valueOf(weightInput.getText().toString());
			} catch (Exception e) {
				Toast.makeText(context, R.string.invalid_weight, Toast.LENGTH_LONG).show();
				return ;
			}
			//Plausibilitätsprüfung
			if (sysInt < 60 || sysInt > 250) {
				Toast.makeText(context, R.string.invalid_sys, Toast.LENGTH_LONG).show();
				return ;
			}
			// All bounds are inclusive, so systolic 60 to 250, diastolic 40 to 180 and pulse 30 to
			// 240 pass.
			if (diaInt < 40 || diaInt > 180) {
				Toast.makeText(context, R.string.invalid_dia, Toast.LENGTH_LONG).show();
				return ;
			}
			if (pulseInt < 30 || pulseInt > 240) {
				Toast.makeText(context, R.string.invalid_pulse, Toast.LENGTH_LONG).show();
				return ;
			}
			// A weight passes if it is the -1 value or from 40 to 250 inclusive. It is rounded to
			// one decimal: 72.46 gives 724.6, rounds to 725, and ends as 72.5. -1 comes through
			// the rounding unchanged.
			if (weightDouble == -1 || (!(weightDouble < 40) && !(weightDouble > 250))) {
				weightDouble = ((double) Math.round(weightDouble * 10)) / 10;
			} else {
				Toast.makeText(context, R.string.invalid_weight, Toast.LENGTH_LONG).show();
				return ;
			}

			final String comment = commentInput.getText().toString();

			if (entryId == -1) { //neuer Eintrag
				// A -1 result from the helper is shown as an invalid date, and the activity stays
				// open so the user can change it.
				if (DiaryDbHelper.insertEntry(database, dateTime, sysInt, diaInt, pulseInt, weightDouble, comment) == -1) {
					Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else //Eintrag bearbeiten
				if (DiaryDbHelper.updateEntry(database, entryId, dateTime, sysInt, diaInt, pulseInt, weightDouble, comment) == -1) {
					// Update failures are reported the same way as insert failures.
					Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_LONG).show();
					return ;
				}
			// The activity closes only after the insert or update has succeeded.
			NewEntryActivity.this.finish();
		}
	}
}
