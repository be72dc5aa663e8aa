package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Inserts or edits an overtime entry in the timerecords provider, always stored with iType 2.
 */
public class OvertimeActivity extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener {

	private static final String TAG = "OvertimeActivity";

	private DatePicker datePicker;

	private EditText editHours;

	private EditText editRemarks;

	private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";

	private static final String PATH_TIMERECORDS = "timerecords";

	private static final Uri CONTENT_URI_TIMERECORDS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TIMERECORDS);

	private int iRecordId = -1; // _id of the selected timerecord item

	/**
	 * 7 means edit the record iRecordId; any other value inserts a new record.
	 */
	private int iType; // Indicator if this activity is for Insert or for Update

	// executed if date of the datePicker changes
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
		Log.d(TAG, "onDateChanged");

		TextView tvWeekday = findViewById(R.id.tvWeekday);

		Calendar cal = Calendar.getInstance();
		// Only the date is set; the current time of day stays but does not affect the weekday
		// shown.
		cal.set(year, monthOfYear, dayOfMonth);

		tvWeekday.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK,
				Calendar.LONG, Locale.getDefault()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get Preference value for DarkTheme
		SharedPreferences mPrefs = getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
		String strDarkTheme = mPrefs.getString("DarkTheme", "false");
		// set the correct Theme
		if (strDarkTheme.equals("true")) {
			getApplication().setTheme(R.style.DarkTheme);
			setTheme(R.style.DarkTheme);
		} else {
			getApplication().setTheme(R.style.LightTheme);
			setTheme(R.style.LightTheme);
		}

		setContentView(R.layout.activity_overtime);
		Log.d(TAG, "onCreate");

		TextView tvWeekday = findViewById(R.id.tvWeekday);

		Button buttonOk = findViewById(R.id.buttonOK);
		buttonOk.setOnClickListener(this);

		Button buttonCancel = findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		editHours = findViewById(R.id.editHours);
		editRemarks = findViewById(R.id.editRemarks);

		datePicker = findViewById(R.id.datePicker);

		iType = getIntent().getIntExtra("iType", 0);
		// type 7 requests editing an existing overtime record
		if (iType == MainActivity.EDIT_OVERTIME_REQUEST) {
			// if this Activity is called for editing, get iRecordID and load DB values
			iRecordId = getIntent().getIntExtra("iRecordId",0);
			
			Log.d(TAG, "Edit Request for Record " + iRecordId);

			String[] args = new String[] {String.valueOf(iRecordId)};
			String[] projection = {"iStartTime", "sHoursWorked",
					"sListboxText", "sRemarks"};
			String selection = "_id=?";
			String sortOrder = "iStartTime ASC";

			// Query database for specific record
			Cursor mCursor = getContentResolver().query(
					CONTENT_URI_TIMERECORDS, projection , selection, args,
					sortOrder);

			if (mCursor != null) {

				// If no row matches, the fields stay empty and the picker keeps its default date
				// without a change listener.
				if (mCursor.moveToFirst()) {

					long qStartMillis;

					editHours.setText(mCursor.getString(mCursor
							.getColumnIndexOrThrow("sHoursWorked")));
					editRemarks.setText(mCursor.getString(mCursor
							.getColumnIndexOrThrow("sRemarks")));

					Calendar cal = Calendar.getInstance();
					qStartMillis = mCursor.getLong(mCursor
							.getColumnIndexOrThrow("iStartTime"));
					cal.setTimeInMillis(qStartMillis);

					// set date accordingly
					datePicker.init(cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH), this);

					tvWeekday.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.LONG, Locale.getDefault()));
				}
				if (!mCursor.isClosed()) {
					mCursor.close();
				}

			}
		} else {
			// If this Activity is called for inserting a new item, set default values
			Log.d(TAG, "Insert request");

			// New entries default to the Monday target time, or "8:24" when that preference is
			// unset.
			editHours.setText(mPrefs.getString("targetMonday", "8:24"));

			Calendar cal = Calendar.getInstance(); // get current date

			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), this);

			tvWeekday.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK,
					Calendar.LONG, Locale.getDefault()));

		}

	}

	// handles clicks on any buttons
	@Override
	public void onClick(View v) {

		Log.d(TAG, "onClick");
		switch (v.getId()) {
		case R.id.buttonOK: // If OK Button was clicked
			Calendar cal = Calendar.getInstance();
			cal.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth());
			// set(year, month, day) keeps the current time of day, so hour, minute, second and
			// millisecond are fixed to give every overtime entry a start of 06:00:00.000 on the
			// chosen day.
			cal.set(Calendar.HOUR_OF_DAY, 6); // set default starttime to 6 am
												// for current day
			cal.clear(Calendar.MINUTE); // to avoid any time conflicts
			cal.clear(Calendar.SECOND); // reset Seconds to avoid any time
										// conflicts
			cal.clear(Calendar.MILLISECOND); // reset milliseconds

			SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM yyyy",
					Locale.getDefault());

			ContentValues myTime = new ContentValues();
			sdf.applyLocalizedPattern("EEE d. MMM yyyy");
			myTime.clear();
			// iStartTime is based on fixed default start time
			myTime.put("iStartTime", cal.getTimeInMillis());
			myTime.put("sStartDate",
					sdf.format(cal.getTimeInMillis()));

			sdf.applyLocalizedPattern("H:mm");

			String hours = editHours.getText().toString();

			// Whole hours may be typed without minutes: "8" becomes "8:00" before validation.
			if (!hours.contains(":")){
				hours = hours.concat(":00");
			}
			
			// apply input validation to hours field
			if(validateTime(hours)) {
				myTime.put("sHoursWorked", hours);

				// try to convert hoursworked to fractional
				try {
					double decHours = Double.parseDouble(hours);
					myTime.put("rHoursWorked", decHours);
				} catch (NumberFormatException e) {
					String[] strHours = hours.split(":");

					int iHours = Integer.parseInt(strHours[0]);
					int iMinutes = Integer.parseInt(strHours[1]);

					double fractional;
					// Minutes become a fraction of an hour: "8:24" gives 8 + 24/60 = 8.4.
					fractional = iHours + ((double) iMinutes / 60);

					myTime.put("rHoursWorked", fractional);
				}

				// DatePicker months are 0-based; iMonth is stored as 1 to 12.
				myTime.put("iMonth", datePicker.getMonth() + 1);
				myTime.put("iYear", cal.get(Calendar.YEAR));
				// WEEK_OF_YEAR follows the default locale's first day of week and minimal days, so
				// the same date can get different week numbers on different devices.
				myTime.put("iWeek", cal.get(Calendar.WEEK_OF_YEAR));
				myTime.put("iDayOfYear", cal.get(Calendar.DAY_OF_YEAR));
				myTime.put("iType", DbHelper.TYPE_OVERTIME);

				myTime.put("sListboxText", getString(R.string.overtime_title));
				myTime.put("sRemarks", editRemarks.getText().toString());

				// if this activity was invoked for editing an existing overtime
				if (iType == MainActivity.EDIT_OVERTIME_REQUEST) {
					
					Log.d(TAG, "OK Clicked for updating");
					// invoke a content statement to update an existing overtime
					// record
					if (getContentResolver().update(CONTENT_URI_TIMERECORDS,
							myTime, "_id=?",
							new String[] {String.valueOf(iRecordId)}) != 1) {
						Log.e(TAG,
								"DB Update Failed");
					}
				} else {

					Log.d(TAG, "OK Clicked for inserting");
					// otherwise invoke an insert in the db
					getContentResolver().insert(CONTENT_URI_TIMERECORDS, myTime);
				}

				setResult(RESULT_OK);
				finish();
			} else {
				// Invalid hours keep the activity open so the user can correct the entry.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.timeErrorMessage)
				       .setIcon(android.R.drawable.ic_dialog_alert)
				       .setNeutralButton(R.string.ok, null)
				       .setTitle(R.string.timeErrorTitle);
				AlertDialog alert = builder.create();
				alert.show();			
			}
			break;
		case R.id.buttonCancel:
			Log.d(TAG, "Cancel Button Clicked");
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Validates all entered timestrings using a regex pattern
	 * @param time String to verify
	 * @return true if time string is valid, otherwise false
	 */
	private boolean validateTime(final String time) {
		// Accepts 0:00 to 23:59 with one or two hour digits and exactly two minute digits: "8:24"
		// and "08:24" pass, "24:00" and "8:5" fail.
		String pattern = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
		return time.matches(pattern);
	}
}
