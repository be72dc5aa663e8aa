package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This is the main View and the main Activity
 */
public class MainActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

	private static final String TAG = "TimeClock";
	// Constants for onActivityResult
	private static final int EXPORT_DB = 0;
	private static final int IMPORT_DB = 1;
	public static final int PICK_CLOCKIN_REQUEST = 0;
	public static final int PICK_CLOCKOUT_REQUEST = 1;
	public static final int EDIT_CLOCKIN_REQUEST = 2;
	public static final int EDIT_CLOCKOUT_REQUEST = 3;
	public static final int ADD_ABSENCE_REQUEST = 4;
	public static final int EDIT_ABSENCE_REQUEST = 5;
	private static final int ADD_OVERTIME_REQUEST = 6;
	public static final int EDIT_OVERTIME_REQUEST =7;
	private static final int CHANGE_SETTINGS_REQUEST = 8;
	private static final int SELECT_IMPORTFILE_REQUEST = 10;
	private static final int SELECT_EXPORTFILE_REQUEST = 11;
	private static final int SELECT_REPORTFILE_REQUEST = 12;
	private static final int SELECT_DATADIR_REQUEST = 13;
	private static final int ASK_SCHEDULE_PERMISSION = 14;

	// Constants for the ListView
	private static final int LOADER_TODAY = 0;
	private static final int LOADER_YESTERDAY = 1;
	private static final int LOADER_WEEK = 2;
	private static final int LOADER_LASTWEEK = 3;
	private static final int LOADER_MONTH = 4;
	private static final int LOADER_LASTMONTH = 5;
	private static final int LOADER_YEAR = 6;
	private static final int LOADER_ALLRECORDS = 7;


	// Constants Authority and Entities
	private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";
	private static final String PATH_TIMERECORDS = "timerecords";
	private static final Uri CONTENT_URI_TIMERECORDS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TIMERECORDS);

	// Constants for Wearable communication
	private static final String CLOCK_STATE = "/ch.rzi.timeclock/key.bClockIn";
	private static final String CLOCK_CHANGED = "/ch.rzi.timeclock/key.bClockChanged";
	private static final String CLOCK_TIME = "/ch.rzi.timeclock/key.strTime";

	// declare callbacks for loaders
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private LoaderManager lm;

	private ListView recordListView;
	private SimpleCursorAdapter cursorAdapter;
	private Spinner spinner;
	private static final String[] FROM = {"sStartDate", "sHoursWorked", "sListboxText"};
	private static final int[] TO = {R.id.textDate, R.id.textTotal, R.id.textTime};

	private NfcAdapter nfcAdapter;
	private PendingIntent mPendingIntent;

	private Button clockButton;
	private Button clockAtButton;
	private int iFilter;
	static boolean bIsActive;
	private final Handler timerHandler = new Handler();
	private TextView timerTextView;
	private TextView startTimeTextView;
	private TextView totalHoursTextView;
	private TextView totalHoursTitleTextView;
	private double dQueryTime = -1;
	private boolean bClockIn;
	private boolean bUseNfc = true;
	private long startTime = 0;
	private int iLastMinute = -1;
	private boolean bDarkTheme = false;

	// Timer runnable to update working hours
	private final Runnable timerRunnable = new Runnable() {
		// Repeats every second while clocked in. It is removed in onPause and stopTimer and posted
		// again by onResume and startTimer.
		@Override
		public void run() {
			// Both ends are cut to whole minutes, so the difference is always a multiple of 60000
			// ms.
			long millis = currentTimeMillisCut() - startTime;
			int iMinutes = (int) (millis/60000);
			int iHours = iMinutes / 60;
			int iMin = iMinutes % 60;

			// Only the minute within the hour is compared. The labels are redrawn when it changes,
			// not on every one-second tick.
			if (iLastMinute != iMin)
			{
				timerTextView.setText(String.format(Locale.GERMAN, "%01d:%02d", iHours, iMin));
				// Update Totals HMI if the shown period contains the running timer
				if (iFilter == LOADER_WEEK || iFilter == LOADER_MONTH || iFilter == LOADER_YEAR|| iFilter == LOADER_TODAY)
				{
					Log.d(TAG, "Update TotalHours from TimerRunnable");
					// Converts the fractional hours from the DB sum into minutes and adds the
					// running timer's minutes. Both parts are below 60, so one carry is enough.
					// Example: dQueryTime 7.5 and timer 1:40 give 30 + 40 = 70 minutes, so the
					// display is 9:10.
					int iFractionalPart = (int)(60 * (dQueryTime - (int)dQueryTime) + iMin);
					int iIntPart = (int)dQueryTime + iHours;
					if (iFractionalPart > 59)
					{
						iFractionalPart = iFractionalPart-60;
						iIntPart = iIntPart+1;
					}
					totalHoursTextView.setText(String.format(Locale.GERMAN, "%01d:%02d", iIntPart, iFractionalPart));
				}
				iLastMinute = iMin;
			}

			// repeat handler after 1 sec
			timerHandler.postDelayed(this, 1000);
		}
	};

	// Runnable updating the Total hours HMI
	private final Runnable totalHours = new Runnable() {
		// Sums rHoursWorked for the selected period. For periods that include today, the running
		// timer is added as well. It also refreshes dQueryTime, which timerRunnable uses as its
		// base.
		@Override
		public void run() {
			Calendar calendar = Calendar.getInstance();
			int iAddTimer = 0;

			// Declare variables for DB queries and initialize according selected Filter
			String[] mSelectionArgs;
			String mSelectionClause;
			String[] mProjection =
					{
							"_id",          	// ID column
							"rHoursWorked"};	// Hours worked column
			// iAddTimer is set only for the periods that contain the current moment. This
			// matches the filters checked in timerRunnable, so both places agree on when the live
			// timer counts.
			switch(iFilter)
			{
				case LOADER_TODAY:
					mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)), String.valueOf(calendar.get(Calendar.YEAR))};
					// Constructs selection criteria
					mSelectionClause = "iDayOfYear=? AND iYear=?";
					iAddTimer = 1;
					break;
				case LOADER_YESTERDAY:
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					// Constructs selection criteria
					mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)), String.valueOf(calendar.get(Calendar.YEAR))};
					mSelectionClause = "iDayOfYear=? AND iYear=?";
					break;
				case LOADER_WEEK:
					int iWeek = calendar.get(Calendar.WEEK_OF_YEAR);
					iAddTimer = 1;

					// When the current date already belongs to week 1 of the next year,
					// WEEK_OF_MONTH separates the two cases. Above 4 means it is still December.
					// Otherwise it is January, and the late-December days of the previous year are
					// also in week 1.
					if (iWeek == 1)
					{
						if (calendar.get(Calendar.WEEK_OF_MONTH) > 4)
						{
							// if current week is "1" and we are still in December
							// then select the December records of the current year
							mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
							mSelectionClause = "iWeek=? AND iYear=? AND iMonth=12";
						} else
						{
							// if current week is "1" and contains January
							// then add the last days of December of year-1
							mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
							// The previous year is concatenated into the clause rather than bound,
							// so this query uses the same two selection arguments as the other
							// branches.
							mSelectionClause = "iWeek=? AND (iYear=? OR (iYear=" + (calendar.get(Calendar.YEAR) - 1) + " AND iDayOfYear>357))";
						}
					} else
					{
						// current week differs from 1
						mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
						mSelectionClause = "iWeek=? AND iYear=?";
					}
					Log.d(TAG, "selection criteria: " + mSelectionClause);
					break;
				case LOADER_LASTWEEK:
					iWeek = calendar.get(Calendar.WEEK_OF_YEAR);

					// In week 1, "last week" is taken as week 52, either of the previous year
					// (January) or of the current year (still December).
					if (iWeek > 1)
					{
						// if current week differs from 1
						mSelectionArgs = new String[]{String.valueOf(iWeek - 1), String.valueOf(calendar.get(Calendar.YEAR))};
					} else
					{
						if (calendar.get(Calendar.WEEK_OF_MONTH) <= 4)
						{
							// if current week is "1" and we are in January
							// then show last week in year-1
							mSelectionArgs = new String[]{String.valueOf(52), String.valueOf(calendar.get(Calendar.YEAR) - 1)};
						} else
						{
							// if current week is "1" and we are still in December
							// then show last week in current year
							mSelectionArgs = new String[]{String.valueOf(52), String.valueOf(calendar.get(Calendar.YEAR))};
						}
					}
					// Constructs selection criteria
					mSelectionClause = "iWeek=? AND iYear=?";
					break;
				case LOADER_MONTH:
					// Calendar.MONTH is 0-based while iMonth is stored 1-based (see updateRecord),
					// hence the +1.
					mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.YEAR))};
					// Constructs selection criteria
					mSelectionClause = "iMonth=? AND iYear=?";
					iAddTimer = 1;
					break;
				case LOADER_LASTMONTH:
					// The 0-based Calendar.MONTH of the current month equals the 1-based number of
					// the previous month. Example: March gives 2, which selects February. January
					// (0) falls back to December of the previous year.
					int iMonth = calendar.get(Calendar.MONTH);

					if (iMonth > 0)
					{
						// current month != January
						mSelectionArgs = new String[]{String.valueOf(iMonth), String.valueOf(calendar.get(Calendar.YEAR))};
					} else
					{
						// Show December of year - 1
						mSelectionArgs = new String[]{String.valueOf(12), String.valueOf(calendar.get(Calendar.YEAR) - 1)};
					}
					// Constructs selection criteria
					mSelectionClause = "iMonth=? AND iYear=?";
					break;
				case LOADER_YEAR:
					// The clause has two placeholders for the same column, so the year is passed
					// twice to match the argument count.
					mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.YEAR)), String.valueOf(calendar.get(Calendar.YEAR))};
					// Constructs selection criteria
					mSelectionClause = "iYear=? AND iYear=?";
					iAddTimer = 1;
					break;
				default:
					totalHoursTextView.setText("????");
					return;
			}

			// overtime records (iType 2) are not summed up
			Cursor cursor = getContentResolver().query(CONTENT_URI_TIMERECORDS, mProjection, "iType!=2 AND " + mSelectionClause, mSelectionArgs, null);

			if (cursor != null)
			{
				double dHoursWorked = 0;

				// get all the double values of HoursWorked column and summarize the values
				if (cursor.moveToFirst())
				{
					// loop through all rows and move to the next
					do
					{
						dHoursWorked += cursor.getDouble(cursor.getColumnIndexOrThrow("rHoursWorked"));
					} while (cursor.moveToNext());
				}
				// close the cursor to avoid a resource leak
				if (!cursor.isClosed())
				{
					cursor.close();
				}

				dQueryTime = dHoursWorked;
				Log.d(TAG, "Update from totalHours Handler");
				int intHours, intMin;
				// The timer is added only while clocked in and only for periods that contain
				// today. Otherwise the DB sum alone is shown.
				if (bClockIn && iAddTimer != 0)
				{
					// Add timer values to calculated sum from DB if needed
					long millis = currentTimeMillisCut() - startTime;
					int iMinutes = (int) (millis/60000);
					int iHours = iMinutes / 60;
					int iMin = iMinutes % 60;
					intMin = (int) (60 * (dHoursWorked - (int) dHoursWorked)) + iMin;
					intHours = (int) dHoursWorked + iHours;
				} else
				{
					// Calculate sum from DB without adding timer values
					intHours = (int) dHoursWorked;
					// The DB-only sum is rounded to the nearest minute, while the timer branch
					// truncates. Example: 7.25 h gives 7:15, and 7.9999 h gives 8:00.
					intMin = (int) (60 * (dHoursWorked - intHours) + 0.5);
				}
				// Either sum can reach 60 minutes, which carry into the hour.
				if (intMin > 59)
				{
					intMin -= 60;
					intHours += 1;
				}
				totalHoursTextView.setText(String.format(Locale.GERMAN, "%01d:%02d", intHours, intMin));
			} else
			{
				// handle error here
				totalHoursTextView.setText(R.string.Error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// read data from Preferences
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		// Boolean settings such as DarkTheme and autoLunch are stored as the strings "true" and
		// "false", not as preference booleans.
		bDarkTheme = settings.getString("DarkTheme", "false").equals("true");
		if (bDarkTheme)
		{
			setTheme(R.style.DarkTheme);
		} else
		{
			setTheme(R.style.LightTheme);
		}
		setContentView(R.layout.activity_main);
		Log.d(TAG, "onCreate");
		Log.d(TAG, "DarkTheme: " + bDarkTheme);

		// convert old weekly hours setting into daily targets
		int iWeeklyHours;
		try
		{
			iWeeklyHours = Integer.parseInt(settings.getString("WeeklyHours", "0"));
		} catch (NumberFormatException e)
		{
			Log.e(TAG, "NumberFormatException in parseInt");
			iWeeklyHours = 0;
		}

		// This is a one-time migration of the old weekly target into per-day targets for Monday to
		// Friday. WeeklyHours is removed afterwards, so the block is skipped on later starts.
		if (iWeeklyHours > 0)
		{
			SharedPreferences.Editor PrefEditor = settings.edit();
			// One fifth of the weekly hours per weekday. The minutes are the weekly hours × 60 / 5
			// = × 12, modulo 60. Example: 42 h gives 8 h and 504 % 60 = 24 min, so "8:24".
			int iDailyHours = iWeeklyHours / 5;
			int iDailyMin = iWeeklyHours * 12 % 60;
			String sDailyTarget = String.format(Locale.GERMAN, "%01d:%02d", iDailyHours, iDailyMin);
			PrefEditor.putString("targetMonday", sDailyTarget);
			PrefEditor.putString("targetTuesday", sDailyTarget);
			PrefEditor.putString("targetWednesday", sDailyTarget);
			PrefEditor.putString("targetThursday", sDailyTarget);
			PrefEditor.putString("targetFriday", sDailyTarget);
			PrefEditor.putString("targetSaturday", "0:00");
			PrefEditor.putString("targetSunday", "0:00");
			PrefEditor.remove("WeeklyHours");
			PrefEditor.remove("LevelOfEmployment");
			PrefEditor.apply();
			Log.d(TAG, "Settings converted for App V 1.13");
		}

		// recalculate the stored DB values once
		if (!settings.getBoolean("DBValuesCorrected", false))
		{
			// Recalculate runs on a separate thread while the progress ring is shown.
			final ProgressDialog ringProgressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.MigrateDB), true);
			ringProgressDialog.setCancelable(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Recalculate();
					ringProgressDialog.dismiss();
				}
			}).start();

			// The flag is written right away, before the background thread has finished.
			SharedPreferences.Editor PrefEditor = settings.edit();
			PrefEditor.putBoolean("DBValuesCorrected", true);
			PrefEditor.apply();
		}

		// ask for the permission to schedule exact alarms if autoLunch is enabled
		if (settings.getString("autoLunch", "false").equals("true"))
		{
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// From API level S on, exact alarms need a user permission. Without it, startTimer
			// turns autoLunch off, so the user is sent to the system settings screen.
			if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
			{
				Log.d(TAG, "App is not allowed to schedule exact alarms");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.permissionErrorMessage)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
								startActivityForResult(intent, ASK_SCHEDULE_PERMISSION);
							}
						})
						.setCancelable(false)
						.setTitle(R.string.permissionErrorTitle);
				builder.create().show();
			}
		}

		bClockIn = settings.getBoolean("ClockIn", false);
		startTime = settings.getLong("StartTime", 0);

		clockButton = findViewById(R.id.buttonClock);
		clockButton.setOnClickListener(this);
		clockAtButton = findViewById(R.id.buttonClockAt);
		clockAtButton.setOnClickListener(this);
		timerTextView = findViewById(R.id.tvHours);
		startTimeTextView = findViewById(R.id.tvInTime);
		totalHoursTextView = findViewById(R.id.tvTotalHours);
		totalHoursTitleTextView = findViewById(R.id.tvTotalText);
		recordListView = findViewById(R.id.listClockRecords);
		registerForContextMenu(recordListView);

		// Setup the filter spinner
		spinner = findViewById(R.id.spinnerSelectView);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.selectViewArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		iFilter = settings.getInt("iSpinnerSelection", LOADER_WEEK);
		spinner.setSelection(iFilter);
		spinner.setOnItemSelectedListener(this);

		// Setup the ListView
		cursorAdapter = new SimpleCursorAdapter(this, R.layout.row, null, FROM, TO, 0);
		recordListView.setAdapter(cursorAdapter);
		mCallbacks = this;
		lm = getLoaderManager();

		// Setup NFC
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		bUseNfc = settings.getBoolean("useNFC", true);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// The launch intent is evaluated only on a fresh start. After a restore the same intent is
		// delivered again and would toggle the clock a second time.
		if (savedInstanceState == null)
		{
			if (bUseNfc && nfcAdapter != null && !nfcAdapter.isEnabled())
			{
				Toast.makeText(this, R.string.NFCdeactivated, Toast.LENGTH_LONG).show();
			}

			Intent intent = getIntent();
			if (intent.getBooleanExtra("buttonClicked", false))
			{
				Log.d(TAG, "ToggleState received from Widget or Wearable");
				toggleState(currentTimeMillisCut(), true);

				if (intent.getBooleanExtra("background", false))
				{
					Log.d(TAG, "Move task to back");
					moveTaskToBack(true);
				}
			} else if (intent.getBooleanExtra("autoLunch", false))
			{
				Log.d(TAG, "ToggleState received from autoLunch Event");
				toggleState(currentTimeMillisCut(), true, true);
				Log.d(TAG, "Move task to back");
				moveTaskToBack(true);
			}

			if (checkNfcTag(nfcAdapter, intent))
			{
				toggleState(currentTimeMillisCut(), true);
			}
		} else
		{
			Log.d(TAG, "Restore InstanceState");
		}

		// Check if the AutoReport alarm is set
		if (!settings.getString("Autoreport", "OFF").equals("OFF"))
		{
			Intent intent = new Intent(this, BcastReceiver.class);
			intent.setAction("ch.rzi.timeclock.autoreport");
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists. It matches only
			// if the action and request code 0 are the same as where the report alarm is set.
			if (PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null)
			{
				Toast.makeText(this, R.string.AutoReportNOK, Toast.LENGTH_LONG).show();
				Log.d(TAG, "AutoReport Alarm is not set");
			}
		}

		bIsActive = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		bIsActive = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
		bIsActive = false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Log.d(TAG, "onItemSelected ");

		if (parent.getId() == R.id.spinnerSelectView) {
			Log.d(TAG, " RestartLoader");
			// The spinner position is used directly as the loader id and filter, so the entries of
			// R.array.selectViewArray must stay in the same order as the LOADER_ constants
			// (LOADER_TODAY = 0 … LOADER_ALLRECORDS = 7).
			iFilter = parent.getSelectedItemPosition();
			lm.restartLoader(iFilter, null, mCallbacks);
			if (iFilter == LOADER_ALLRECORDS) {
				totalHoursTextView.setVisibility(View.INVISIBLE);
				totalHoursTitleTextView.setVisibility(View.INVISIBLE);
			} else {
				timerHandler.post(totalHours);
				totalHoursTextView.setVisibility(View.VISIBLE);
				totalHoursTitleTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d(TAG, "No Filter Selected");
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d(TAG, "onCreateLoader");
		Calendar calendar = Calendar.getInstance();
		String[] mProjection;

		// Defines a projection that specifies the columns from the table
		mProjection = new String[]
				{
						"_id",          	// ID column
						"sStartDate",       // Date column
						"sListboxText",     // Listbox text column
						"sHoursWorked",		// Hours worked column
						"iStartTime",		// StartTime column
						"iEndTime", 		// EndTime column
						"iType"				// Type column
				};

		String[] mSelectionArgs;
		String mSelectionClause;

		switch (id)
		{
			case LOADER_WEEK:
				int iWeek = calendar.get(Calendar.WEEK_OF_YEAR);

				if (iWeek == 1)
				{
					if (calendar.get(Calendar.WEEK_OF_MONTH) > 4)
					{
						// if current week is "1" and we are still in December
						// then select the December records of the current year
						mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
						mSelectionClause = "iWeek=? AND iYear=? AND iMonth=12";
					} else
					{
						// if current week is "1" and contains January
						// then add the last days of December of year-1
						mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
						mSelectionClause = "iWeek=? AND (iYear=? OR (iYear=" + (calendar.get(Calendar.YEAR) - 1) + " AND iDayOfYear>357))";
					}
				} else
				{
					// current week differs from 1
					mSelectionArgs = new String[]{String.valueOf(iWeek), String.valueOf(calendar.get(Calendar.YEAR))};
					mSelectionClause = "iWeek=? AND iYear=?";
				}

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,             								// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_LASTWEEK:
				iWeek = calendar.get(Calendar.WEEK_OF_YEAR);

				if (iWeek > 1)
				{
					// if current week differs from 1
					mSelectionArgs = new String[]{String.valueOf(iWeek - 1), String.valueOf(calendar.get(Calendar.YEAR))};
				} else
				{
					if (calendar.get(Calendar.WEEK_OF_MONTH) <= 4)
					{
						// if current week is "1" and we are in January
						// then show last week in year-1
						mSelectionArgs = new String[]{String.valueOf(52), String.valueOf(calendar.get(Calendar.YEAR) - 1)};
					} else
					{
						// if current week is "1" and we are still in December
						// then show last week in current year
						mSelectionArgs = new String[]{String.valueOf(52), String.valueOf(calendar.get(Calendar.YEAR))};
					}
				}
				// Constructs selection criteria
				mSelectionClause = "iWeek=? AND iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,             								// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_MONTH:
				mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.MONTH) + 1), String.valueOf(calendar.get(Calendar.YEAR))};
				// Constructs selection criteria
				mSelectionClause = "iMonth=? AND iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,             								// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_LASTMONTH:
				int iMonth = calendar.get(Calendar.MONTH);

				if (iMonth > 0)
				{
					// current month != January
					mSelectionArgs = new String[]{String.valueOf(iMonth), String.valueOf(calendar.get(Calendar.YEAR))};
				} else
				{
					// Show December of year - 1
					mSelectionArgs = new String[]{String.valueOf(12), String.valueOf(calendar.get(Calendar.YEAR) - 1)};
				}
				// Constructs selection criteria
				mSelectionClause = "iMonth=? AND iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,            									// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_YEAR:
				mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.YEAR))};
				// Constructs selection criteria
				mSelectionClause = "iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,            									// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_YESTERDAY:
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				// Constructs selection criteria
				mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)), String.valueOf(calendar.get(Calendar.YEAR))};
				mSelectionClause = "iDayOfYear=? AND iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,            									// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_TODAY:
				mSelectionArgs = new String[]{String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)), String.valueOf(calendar.get(Calendar.YEAR))};
				// Constructs selection criteria
				mSelectionClause = "iDayOfYear=? AND iYear=?";

				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						mSelectionClause,                   						// Selection criteria
						mSelectionArgs,            									// Selection criteria values array
						"iStartTime DESC");											// Sort by StartTime, descending
			case LOADER_ALLRECORDS:
				return new CursorLoader(this,   									// Parent activity context
						CONTENT_URI_TIMERECORDS,  									// DB content URI
						mProjection,                                   				// The columns to return
						null,                   									// Selection criteria are null
						null,             											// Selection criteria values
						"iStartTime DESC");											// Sort by StartTime, descending

			default:
				// An invalid id was passed in
				Log.e(TAG, "Invalid Loader ID: " + id);
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swaps the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		cursorAdapter.swapCursor(data);
		Log.d(TAG, "onLoadFinished");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		cursorAdapter.swapCursor(null);
	}

	/**
	 * Receive a new Intent
	 * @param intent received Intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		if (checkNfcTag(nfcAdapter, intent))
		{
			toggleState(currentTimeMillisCut(), true);
		} else if (intent.getBooleanExtra("buttonClicked", false))
		{
			Log.d(TAG, "ToggleState received from WidgetLarge or Wearable");
			toggleState(currentTimeMillisCut(), true);

			if (intent.getBooleanExtra("background", false))
			{
				Log.d(TAG, "Move task to back");
				moveTaskToBack(true);
			}
		} else if (intent.getBooleanExtra("autoLunch", false))
		{
			Log.d(TAG, "ToggleState received from autoLunch Event");
			toggleState(currentTimeMillisCut(), true, true);

			// An autoLunch toggle hides the task only when the activity is not in the foreground,
			// so a visible screen is not pushed away.
			if (!bIsActive)
			{
				Log.d(TAG, "Move task to back");
				moveTaskToBack(true);
			}
		}
	}


	/**
	 * Check if received Intent is caused from NFC event and if it is valid
	 * @param adapter NFC Adapter
	 * @param i Received Intent
	 * @return true if NFC Tag is valid, false if not
	 */
	private boolean checkNfcTag(NfcAdapter adapter, Intent i)
	{
		// Check if NFC is disabled
		if (!bUseNfc)
		{
			Log.d(TAG, "NFC is deactivated (App settings)");
			return false;
		}

		// Check if NFC is present in device
		if (adapter == null)
		{
			Log.d(TAG, "No NFC Hardware detected");
			return false;
		}

		// Check if NFC is enabled on device
		if (!adapter.isEnabled())
		{
			Log.d(TAG, "NFC is disabled (System setting)s");
			return false;
		}

		// Get NFC Tag
		Tag tag = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null)
		{
			Log.d(TAG, "No NFC Tag detected");
			return false;
		}

		Ndef ndef = Ndef.get(tag);
		NdefMessage ndefMessage = ndef != null ? ndef.getCachedNdefMessage() : null;
		if (ndefMessage != null) {
			NdefRecord[] ndefRecords = ndefMessage.getRecords();
			NdefRecord ndefRecord = ndefRecords[0];

			String sTagType = ndefRecord.toString();
			int iTxtLen = ndefRecord.getPayload().length;
			// The first payload byte is skipped. The check below uses contains, so any leading
			// bytes left in the text do not affect the match. Only the first record of the cached
			// message is examined.
			String sTagText = new String(ndefRecord.getPayload(), 1, iTxtLen-1, StandardCharsets.UTF_8);

			Log.d(TAG, "NFC Tag: " + sTagType);
			Log.d(TAG, "NFC Payload: " + sTagText);

			// Is this the right Tag?
			if (sTagText.contains("TimeClock"))
			{
				Log.d(TAG, "NFC Tag OK");
				return true;
			}
			else
			{
				Log.d(TAG, "NFC invalid Payload: " + sTagText);
			}
		} else
		{
			Log.d(TAG, "Unknown NFC Tag");
		}
		return false;
	}

	/**
	 * Activate NFC Hardware
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");

		// read data from Preferences
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		// The clock state is reread from preferences on every resume because it can change while
		// the activity is paused.
		bClockIn = settings.getBoolean("ClockIn", false);
		startTime = settings.getLong("StartTime", 0);
		long lLunchPendingAt = settings.getLong("autoLunchPendingAt", -1);

		if (bClockIn)
		{
			// These lines will be executed if we are clocked in
			clockButton.setText(R.string.ClockOut);
			clockAtButton.setText(R.string.ClockOutAt);

			if (bDarkTheme) {
				timerTextView.setTextColor(Color.CYAN);
			} else {
				timerTextView.setTextColor(Color.BLUE);
			}

			SimpleDateFormat sdfTimeOfDay = new SimpleDateFormat("HH:mm", Locale.getDefault());
			if (lLunchPendingAt > 0)
			{
				startTimeTextView.setText(getString(R.string.sinceBreak, sdfTimeOfDay.format(startTime), settings.getString("LunchTimeText", "unknown")));
			} else {
				startTimeTextView.setText(getString(R.string.since, sdfTimeOfDay.format(startTime)));
			}

			// Setup timer to update HMIs
			iLastMinute = -1;
			timerHandler.post(timerRunnable);
			timerHandler.post(totalHours);
		} else
		{
			// These lines will be executed if we are clocked out
			clockButton.setText(R.string.ClockIn);
			clockAtButton.setText(R.string.ClockInAt);
			startTimeTextView.setText("");


			if (bDarkTheme) {
				timerTextView.setTextColor(Color.WHITE);
			} else {
				timerTextView.setTextColor(Color.BLACK);
			}



			timerTextView.setText(R.string.ZeroTime);

			if (lLunchPendingAt > 0)
			{
				startTimeTextView.setText(settings.getString("LunchTimeText", "unknown"));
			}
		}

		// Activate NFC
		if (nfcAdapter != null) {
			// mPendingIntent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so scanned tags
			// arrive through onNewIntent instead of starting a new instance.
			nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		}


		// A pending RefreshRequired flag means records changed elsewhere. The list is reloaded
		// once and the flag is cleared.
		boolean bRefreshRequired = settings.getBoolean("RefreshRequired", false);

		if (bRefreshRequired)
		{
			Log.d(TAG, "Data was changed from Service. Restart Loader");
			// Restart the loader to refresh data in the Listview
			lm.restartLoader(iFilter, null, mCallbacks);

			// write data to Preferences
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("RefreshRequired", false);
			editor.apply();
		}
	}

	/**
	 * De-Activate NFC
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");

		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}

		// write data to Preferences
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The filter selection is kept in preferences and restored in onCreate.
		editor.putInt("iSpinnerSelection", spinner.getSelectedItemPosition());
		editor.apply();

		// Remove actions for timerHandler
		timerHandler.removeCallbacks(timerRunnable);
	}

	/**
	 * Called when activity is destroyed
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		bIsActive = false;
	}

	/**
	 * Called before onStop
	 * @param outState UI state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");

		// Save UI state changes to the savedInstanceState.
		outState.putLong("StartTime", startTime);
		outState.putBoolean("ClockIn", bClockIn);
	}

	/**
	 * Start activity to enter start or end time of timed event
	 */
	@Override
	public void onClick(View view)
	{
		Log.d(TAG, "onClick");

		int iViewId = view.getId();
		// Events from Clock button
		if (iViewId == R.id.buttonClock)
		{
			toggleState(currentTimeMillisCut());
		}
		// Events from ClockAt button
		else if (iViewId == R.id.buttonClockAt)
		{
			Log.d(TAG, "ClockAt Button selected");
			// Start Time-Picker Activity and wait for result
			Intent intent = new Intent(this, TimeSetActivity.class);

			// If we are clocked in then display end time else display start time
			if (bClockIn)
			{
				// Set Extras for TimeSetActivity
				intent.putExtra("iType", PICK_CLOCKOUT_REQUEST);
				// The picker gets the clock-in time as its limit for choosing the clock-out time.
				intent.putExtra("lTimeLimit", startTime);

				startActivityForResult(intent, PICK_CLOCKOUT_REQUEST);
			} else
			{
				// Set Extras for TimeSetActivity
				intent.putExtra("iType", PICK_CLOCKIN_REQUEST);

				startActivityForResult(intent, PICK_CLOCKIN_REQUEST);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");

		// write data to Preferences
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);

		switch (requestCode)
		{
			// Get the time when ClockIn button was pushed and toggle state
			case PICK_CLOCKIN_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					Log.d(TAG, "ClockIn Time from TimesetActivity received");

					if (data != null)
					{
						// A missing extra yields 0 (the epoch) as the event time.
						long lTime = data.getLongExtra("lTimeSet", 0);
						Log.d(TAG, "Time received:" + lTime);
						toggleState(lTime);
					}
				}
				break;

			// Get the time when ClockOut button was pushed and toggle state
			case PICK_CLOCKOUT_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					Log.d(TAG, "ClockOut Time from TimesetActivity received");

					if (data != null)
					{
						long lTime = data.getLongExtra("lTimeSet", 0);
						Log.d(TAG, "Time received:" + lTime);
						toggleState(lTime);
					}
				}
				break;

			// Get the time when edit Start Time dialog was terminated
			case EDIT_CLOCKIN_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					Log.d(TAG, "Change ClockIn from TimesetActivity received");
					if (data != null)
					{
						long lTime = data.getLongExtra("lTimeSet", 0);
						int iRecordId =  data.getIntExtra("iRecordId",0);
						updateRecord(iRecordId, "iStartTime", lTime);
					}
				}
				break;

			// Get the time when edit End Time dialog was terminated
			case EDIT_CLOCKOUT_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					Log.d(TAG, "Change ClockOut from TimesetActivity received");
					if (data != null)
					{
						long lTime = data.getLongExtra("lTimeSet", 0);
						int iRecordId =  data.getIntExtra("iRecordId",0);
						updateRecord(iRecordId, "iEndTime", lTime);
					}
				}
				break;

			// Get the result when absence dialog was terminated
			case ADD_ABSENCE_REQUEST:
			case EDIT_ABSENCE_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					// Restart the loader to refresh data in the Listview
					lm.restartLoader(iFilter, null, mCallbacks);
					Log.d(TAG, "Restart Loader");
					timerHandler.post(totalHours);
				}
				break;

			// Get the result when overtime dialog was terminated
			case ADD_OVERTIME_REQUEST:
			case EDIT_OVERTIME_REQUEST:
				if (resultCode == Activity.RESULT_OK)
				{
					// Restart the loader to refresh data in the Listview
					lm.restartLoader(iFilter, null, mCallbacks);
					Log.d(TAG, "Restart Loader");
				}
				break;

			case CHANGE_SETTINGS_REQUEST:
				// After a theme change the activity is recreated so onCreate applies the new
				// style. The widgets are told to redraw as well.
				boolean bIsDarkTheme = settings.getString("DarkTheme", "false").equals("true");
				if (bDarkTheme != bIsDarkTheme)
				{
					bDarkTheme = bIsDarkTheme;
					if (bDarkTheme)
					{
						setTheme(R.style.DarkTheme);
					}
					else
					{
						setTheme(R.style.LightTheme);
					}

					recreate();
					// update widgets
					Intent WidgetIntent = new Intent(this, WidgetLarge.class);
					WidgetIntent.setAction("ch.rzi.timeclock.CLOCKED");
					sendBroadcast(WidgetIntent);
					WidgetIntent = new Intent(this, WidgetMedium.class);
					WidgetIntent.setAction("ch.rzi.timeclock.CLOCKED");
					sendBroadcast(WidgetIntent);
					Log.d(TAG, "Theme setting was changed ");
				}
				break;

			// Get the result when ImportFile Activity was terminated
			case SELECT_IMPORTFILE_REQUEST:
				if ((resultCode == Activity.RESULT_OK) && (data != null))
				{
					Uri importfileUri;

					// Get the Uri of the selected file
					importfileUri = data.getData();
					Log.d(TAG, "Importfile selected: " + importfileUri.getPath());
					new ExportImport(this, importfileUri, IMPORT_DB).execute("Import");
				}
				break;

			// Get the result when ExportFile Activity was terminated
			case SELECT_EXPORTFILE_REQUEST:
				if ((resultCode == Activity.RESULT_OK) && (data != null))
				{
					Uri exportdirUri;

					// Get the Uri of the selected directory
					exportdirUri = data.getData();
					Log.d(TAG, "Exportdir selected: " + exportdirUri.getPath());
					// try to make the UriPermission persistent
					try {
						Log.d(TAG, "Make UriPermission persistent for " + exportdirUri.getPath());
						getContentResolver().takePersistableUriPermission(exportdirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (SecurityException e) {
						Log.d(TAG, "Failed to take permission", e);
					}
					new ExportImport(this, exportdirUri, EXPORT_DB).execute("Export");
				}
				break;

			// Get the result when ReportFile Activity was terminated
			case SELECT_REPORTFILE_REQUEST:
				if ((resultCode == Activity.RESULT_OK) && (data != null))
				{
					Uri reportdirUri;

					// Get the Uri of the selected directory
					reportdirUri = data.getData();
					Log.d(TAG, "Reportdir selected: " + reportdirUri.getPath());
					// try to make the UriPermission persistent
					try {
						Log.d(TAG, "Make UriPermission persistent for " + reportdirUri.getPath());
						getContentResolver().takePersistableUriPermission(reportdirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (SecurityException e) {
						Log.d(TAG, "Failed to take permission", e);
					}
					new GenerateReport(this, reportdirUri).execute("All");
				}
				break;

			// Get the result when DataDir Activity was terminated
			case SELECT_DATADIR_REQUEST:
				if ((resultCode == Activity.RESULT_OK) && (data != null))
				{
					Uri diruri;

					// Get the Uri of the selected directory
					diruri = data.getData();
					Log.d(TAG, "Datadir selected: " + diruri.getPath());
					// Release all previously persisted Uris
					for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
						// Only one data directory permission is meant to stay persisted. Report
						// and export use the first writable persisted tree they find.
						if (perm.getUri() != diruri) {
							Log.d(TAG, "Release Persistent Uri for " + perm.getUri().getPath());
							getContentResolver().releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
					}
					try {
						Log.d(TAG, "Make UriPermission persistent for " + diruri.getPath());
						getContentResolver().takePersistableUriPermission(diruri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (SecurityException e) {
						Log.d(TAG, "Failed to take permission", e);
					}
				}
				break;

			case ASK_SCHEDULE_PERMISSION:
				if (resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "Schedule permission granted");
				} else {
					// the user denied the permission or closed the settings screen
					Log.d(TAG, "Schedule permission NOT granted");
				}
				break;


		}
	}

	/**
	 * Write received time to DB and update the ListView entry
	 * @param id DB id of record
	 * @param sField name of DB field to update
	 * @param lTime new value of DB field
	 */
	private void updateRecord(int id, String sField, long lTime)
	{
		String[] mSelectionArgs;
		String mSelectionClause;
		String[] mProjection;
		int iUpdateCount;

		// fetch record from DB
		mProjection = new String[]
				{
						"sStartTime",        // StartTimeOfDay column
						"sEndTime",          // EndTimeOfDay column
						"iStartTime",        // StartTime column
						"iEndTime",          // EndTime column
				};

		// Defines selection criteria for the specified record
		mSelectionClause = "_id=?";
		mSelectionArgs = new String[]{String.valueOf(id)};

		Cursor c;
		c = getContentResolver().query(CONTENT_URI_TIMERECORDS, mProjection, mSelectionClause, mSelectionArgs, null);

		if (c == null) { return; }

		c.moveToFirst();

		// Fetch related fields from record
		ContentValues values = new ContentValues();
		values.clear();
		String sDate;

		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE d. MMM yyyy", Locale.getDefault());

		switch(sField)
		{
			case "iEndTime":
				Log.d(TAG, "Update EndTime of record " + id + " to " + lTime);
				values.put("iEndTime", lTime);
				sdfDate.applyPattern("HH:mm");
				sDate = sdfDate.format(lTime);
				values.put("sEndTime", sDate);
				// The list text is rebuilt from the unchanged start time stored in the record.
				values.put("sListboxText", c.getString(c.getColumnIndexOrThrow("sStartTime")) + " - " + sDate);
				long lHours = lTime - c.getLong(c.getColumnIndexOrThrow("iStartTime"));
				values.put("rHoursWorked", lHours / 3600000.0);
				// The cast binds to lHours before the division. Example: 30,600,000 ms is 510
				// minutes, shown as "8:30", and rHoursWorked becomes 8.5.
				int iHoursWorked = (int) lHours / 60000;	// calculate minutes rounded size- long-type is not necessary here
				// calculate hours and minutes
				int iHours = iHoursWorked / 60;
				int iMin = iHoursWorked % 60;
				values.put("sHoursWorked", String.format(Locale.GERMAN, "%01d:%02d", iHours, iMin));
				sdfDate.applyPattern("H:mm");
				break;
			case "iStartTime":
				Log.d(TAG, "Update StartTime of record " + id + " to " + lTime);
				values.put("iStartTime", lTime);
				sDate = sdfDate.format(lTime);
				values.put("sStartDate", sDate);
				sdfDate.applyPattern("HH:mm");
				sDate = sdfDate.format(lTime);
				values.put("sStartTime", sDate);
				values.put("sListboxText", sDate + " - " + c.getString(c.getColumnIndexOrThrow("sEndTime")));
				lHours = c.getLong(c.getColumnIndexOrThrow("iEndTime")) - lTime;
				values.put("rHoursWorked", lHours / 3600000.0);
				iHoursWorked = (int) lHours / 60000;	// calculate minutes rounded size- long-type is not necessary here
				// calculate hours and minutes
				iHours = iHoursWorked / 60;
				iMin = iHoursWorked % 60;
				values.put("sHoursWorked", String.format(Locale.GERMAN, "%01d:%02d", iHours, iMin));
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lTime);
				// Changing the start time can move the record to another day, week or month, so
				// all date index columns are recomputed. Otherwise the filters would miss it.
				values.put("iMonth", cal.get(Calendar.MONTH) + 1);
				values.put("iYear", cal.get(Calendar.YEAR));
				values.put("iWeek", cal.get(Calendar.WEEK_OF_YEAR));
				values.put("iDayOfYear", cal.get(Calendar.DAY_OF_YEAR));
				break;
			default:
				Log.d(TAG, "unknown field type");
				c.close();
				return;
		}
		c.close();

		// Update DB
		// Defines selection criteria for the specified record
		mSelectionClause = "_id=?";
		mSelectionArgs = new String[]{String.valueOf(id)};

		iUpdateCount = getContentResolver().update(CONTENT_URI_TIMERECORDS, values, mSelectionClause, mSelectionArgs);

		// Only exactly one updated row counts as success. Then the list and the totals are
		// refreshed.
		if (iUpdateCount == 1) {
			// Restart the loader to refresh data in the Listview
			lm.restartLoader(iFilter, null, mCallbacks);
			timerHandler.post(totalHours);
		} else {
			Log.e(TAG, "DB Update Failed");
		}

	}

	/**
	 * Toggles current Clock state depending on actual clock state
	 * @param lTime Time of event
	 */
	private void toggleState(long lTime)
	{
		toggleState(lTime,false, false);
	}

	private void toggleState(long lTime, boolean bShouldVibrate)
	{
		toggleState(lTime,bShouldVibrate, false);
	}

	/**
	 * Toggles current Clock state when a valid NFC Tag is detected, depending on actual clock state
	 * also set startTime and saves state to preferences
	 * @param lTime Time of event
	 * @param bShouldVibrate should vibrate on success
	 * @param fromAlarm clock out was triggered by the autoLunch alarm
	 */
	private void toggleState(long lTime, boolean bShouldVibrate, boolean fromAlarm)
	{
		Log.d(TAG, "toggleState");
		// If we are clocked in then clock out and write time to DB
		if (bClockIn)
		{
			clockButton.setText(R.string.ClockIn);
			clockAtButton.setText(R.string.ClockInAt);
			bClockIn = false;
			stopTimer(lTime, fromAlarm);
		} else
		{
			clockButton.setText(R.string.ClockOut);
			clockAtButton.setText(R.string.ClockOutAt);
			bClockIn = true;
			startTimer(lTime);
		}

		// write state to Preferences
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		SharedPreferences.Editor PrefEditor = settings.edit();
		PrefEditor.putBoolean("ClockIn", bClockIn);
		PrefEditor.putBoolean("BackgroundUpdate", false);
		// commit is synchronous, so the new ClockIn value is already stored when the widgets
		// receive the broadcast and read it.
		boolean bSuccess = PrefEditor.commit();


		if (bSuccess)
		{
			// update widgets
			Intent WidgetIntent = new Intent(this, WidgetLarge.class);
			WidgetIntent.setAction("ch.rzi.timeclock.CLOCKED");
			sendBroadcast(WidgetIntent);
			WidgetIntent = new Intent(this, WidgetMedium.class);
			WidgetIntent.setAction("ch.rzi.timeclock.CLOCKED");
			sendBroadcast(WidgetIntent);
		}

		if (bShouldVibrate)
		{
			// short vibration
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

			if (vibrator != null)
			{
				// Any running vibration is cancelled first so the short pulse always plays.
				vibrator.cancel();

				// Version check for Android Oreo as this introduces the new VibrationEffect

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.setUsage(AudioAttributes.USAGE_ALARM)
							.build();
					VibrationEffect vibEffect = VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE);
					vibrator.vibrate(vibEffect, audioAttributes);
				} else {
					vibrator.vibrate(250);
				}
			}
		}

		// update Wearable
		Log.d(TAG, "send DataMap to Wearable");
		// The wearable gets the new state together with the event time. setUrgent asks for
		// immediate delivery.
		PutDataMapRequest dataMap = PutDataMapRequest.create("/Update");
		dataMap.setUrgent();
		dataMap.getDataMap().putBoolean(CLOCK_STATE, bClockIn);
		dataMap.getDataMap().putBoolean(CLOCK_CHANGED, true);
		dataMap.getDataMap().putLong(CLOCK_TIME, lTime);
		PutDataRequest request = dataMap.asPutDataRequest();
		Wearable.getDataClient(MainActivity.this).putDataItem(request);
	}

	/**
	 * Sets states to "Clocked in", writes time to DB and starts the Handler
	 * to update the HMI
	 * @param lTime Time when Clock In happened
	 */
	private void startTimer(long lTime)
	{
		SimpleDateFormat sdfTimeOfDay = new SimpleDateFormat("HH:mm", Locale.getDefault());
		startTime = lTime;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Set Alarm for taking lunch break
		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		boolean bAutoLunch = settings.getString("autoLunch", "false").equals("true");
		Log.d(TAG, "bAutoLunch:" + bAutoLunch);
		// Disable autoLunch if App is not allowed to schedule exact alarms

		if (bAutoLunch && am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
			Log.e(TAG, "App is not allowed to schedule exact alarms. Disabling autoLunch...");
			bAutoLunch = false;
		}

		// write state to Preferences
		SharedPreferences.Editor PrefEditor = settings.edit();
		PrefEditor.putLong("StartTime", startTime);
		// EndTime 0 marks an open working period. stopTimer writes the real end.
		PrefEditor.putLong("EndTime", 0);
		PrefEditor.apply();

		long millis = currentTimeMillisCut() - startTime;
		int iMinutes = (int) (millis/60000);
		int iHours = iMinutes / 60;
		int iMin = iMinutes % 60;
		timerTextView.setText(String.format(Locale.GERMAN, "%01d:%02d", iHours, iMin));

		if (bDarkTheme)
		{
			timerTextView.setTextColor(Color.CYAN);
		} else
		{
			timerTextView.setTextColor(Color.BLUE);
		}

		startTimeTextView.setText(getString(R.string.since, sdfTimeOfDay.format(startTime)));

		// Initialize Runnable repeater
		timerHandler.postDelayed(timerRunnable, 1000);

		// Cancel old alarm and set new alarm
		Intent i =  new Intent(this, BcastReceiver.class);
		i.setAction("ch.rzi.timeclock.autolunch");
		// The action and request code 3 must match the one in stopTimer so both methods address
		// the same alarm.
		PendingIntent pendingAutoLunch = PendingIntent.getBroadcast(this, 3, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		if (am != null)
		{
			am.cancel(pendingAutoLunch);
		}
		Log.d(TAG, "Cancel old autoLunch alarm");

		long lLunchPendingAt = 0;

		if (bAutoLunch)
		{
			Log.d(TAG, "AutoLunch is enabled");
			String sLunch = settings.getString("startLunch", "unknown");
			String[] fields = sLunch.split(":");
			long lNextTime = 0;

			// If startLunch cannot be split into "H:mm", no alarm is set and autoLunchPendingAt
			// stays 0.
			if (fields.length != 2)
			{
				Log.e(TAG, "Invalid startLunch Entry");
			} else
			{
				// build time-stamp from saved entry

				Calendar alarmLunch = Calendar.getInstance();
				alarmLunch.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[0]));
				alarmLunch.set(Calendar.MINUTE, Integer.parseInt(fields[1]));
				alarmLunch.set(Calendar.SECOND, 0);
				alarmLunch.set(Calendar.MILLISECOND, 0);

				sLunch = settings.getString("workBeforeLunch", "unknown");
				fields = sLunch.split(":");
				long lWorkBeforeLunch = 0;

				if (fields.length == 2) {
					lWorkBeforeLunch = (Long.parseLong(fields[0]) * 60 + Long.parseLong(fields[1])) * 60000;
				} else
				{
					Log.e(TAG, "Invalid workBeforeLunch Entry");
				}

				// The lunch alarm is set only if the required work before lunch ends before
				// today's lunch time. Example: start 08:00 and workBeforeLunch "2:00" give 10:00,
				// which is before a startLunch of "12:00", so the alarm fires at 12:00.
				if ((startTime + lWorkBeforeLunch) < alarmLunch.getTimeInMillis())
				{
					lNextTime = alarmLunch.getTimeInMillis();

					if (am != null) {
						Log.d(TAG, "Using setExactAndAllowWhileIdle for alarming");
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lNextTime, pendingAutoLunch);
					}
					Log.d(TAG, "autoLunch alarm was set");
					startTimeTextView.setText(getString(R.string.sinceBreak, sdfTimeOfDay.format(startTime), settings.getString("LunchTimeText", "unknown")));
				}
			}

			// 0 means no lunch alarm is pending. onResume shows the break text only for values
			// above 0.
			lLunchPendingAt = lNextTime;
		}

		PrefEditor.putLong("autoLunchPendingAt", lLunchPendingAt);
		PrefEditor.apply();

		Log.d(TAG, "Clocked In");
	}

	/**
	 * Sets states to "Clocked out", writes time to DB and updates the HMI
	 * @param lTime Time when Clock Out happened
	 * @param bStartBreak set an alarm for the end of the lunch break
	 */
	private void stopTimer(long lTime, boolean bStartBreak)
	{
		timerHandler.removeCallbacks(timerRunnable);

		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		SharedPreferences.Editor PrefEditor = settings.edit();

		// Set Alarm for taking lunch break
		boolean bAutoLunch = settings.getString("autoLunch", "false").equals("true");

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		if (bAutoLunch && am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
			Log.e(TAG, "App is not allowed to schedule exact alarms");
		}


		Intent i = new Intent(this, BcastReceiver.class);
		i.setAction("ch.rzi.timeclock.autolunch");
		PendingIntent pendingAutoLunch = PendingIntent.getBroadcast(this, 3, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long lLunchPendingAt = 0;

		// When clocking out from the lunch alarm, a new alarm is set for the end of the break.
		// Example: clock out at 12:00 with durationLunch "0:45" sets it for 12:45. A manual
		// clock-out cancels any pending alarm instead.
		if (bStartBreak)
		{
			String sLunch = settings.getString("durationLunch", "unknown");
			String[] fields = sLunch.split(":");

			if (fields.length != 2)
			{
				Log.e(TAG, "Invalid durationLunch Entry");
			} else
			{
				// build time-stamp from saved entry
				Calendar alarmLunch = Calendar.getInstance();
				alarmLunch.setTimeInMillis(lTime);
				alarmLunch.add(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[0]));
				alarmLunch.add(Calendar.MINUTE, Integer.parseInt(fields[1]));
				lLunchPendingAt = alarmLunch.getTimeInMillis();
				if (am != null)
				{
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lLunchPendingAt, pendingAutoLunch);
				}
				Log.d(TAG, "autoLunch alarm was set");
			}
		} else
		{
			// Cancel old alarm
			if (am != null)
			{
				am.cancel(pendingAutoLunch);
			}
		}
		PrefEditor.putLong("autoLunchPendingAt", lLunchPendingAt);
		PrefEditor.apply();

		startTimeTextView.setText("");

		if (bDarkTheme)
		{
			timerTextView.setTextColor(Color.WHITE);
		} else
		{
			timerTextView.setTextColor(Color.BLACK);
		}

		timerTextView.setText(R.string.ZeroTime);

		// Write working period to DB
		boolean bSplitAtMidnight = Boolean.parseBoolean(settings.getString("splitAtMidnight", "true"));

		// The record must be written while startTime still holds the clock-in time. It is reset to
		// 0 only afterwards.
		ClockHelper.addDbRecord(this.getContentResolver(), startTime, lTime, bSplitAtMidnight);

		// Update ListView
		lm.restartLoader(iFilter, null, mCallbacks);
		timerHandler.post(totalHours);

		startTime = 0;
		PrefEditor.putLong("StartTime", startTime);
		PrefEditor.putLong("EndTime", lTime);
		PrefEditor.apply();

		Log.d(TAG, "Clocked Out");
	}

	/*
	* Methods for Menu
	*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	// Take action when an item from menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.itemExit)
		{
			Log.d(TAG, "Exit Menu selected");
			finish();
		}
		else if (item.getItemId() == R.id.itemInfo)
		{
			Log.d(TAG, "Info Menu selected");

			// Start About Activity
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.itemSettings)
		{
			Log.d(TAG, "Settings Menu selected");
			// Start Settings Activity
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
		}
		else if (item.getItemId() == R.id.itemAbsence)
		{
			Log.d(TAG, "Absence Menu selected");
			// Start Absence Activity
			Intent intent = new Intent(this, AbsenceActivity.class);
			intent.putExtra("iType", ADD_ABSENCE_REQUEST);
			startActivityForResult(intent, ADD_ABSENCE_REQUEST);
		}
		else if (item.getItemId() == R.id.itemOvertime)
		{
			Log.d(TAG, "Overtime Menu selected");
			// Start Overtime Activity
			Intent intent = new Intent(this, OvertimeActivity.class);
			intent.putExtra("iType", ADD_OVERTIME_REQUEST);
			startActivityForResult(intent, ADD_OVERTIME_REQUEST);
		}
		else if (item.getItemId() == R.id.itemHoliday)
		{
			Log.d(TAG, "Holiday Menu selected");
			// Start Holiday Activity
			Intent intent = new Intent(this, HolidayActivity.class);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.itemReport)
		{
			Log.d(TAG, "Report Menu selected");
			// Get all persistent uris
			boolean bWritableUriFound = false;
			Uri wdiruri = null;
			for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
				DocumentFile f = DocumentFile.fromTreeUri(this, perm.getUri());

				// The first writable persisted tree is used. Non-writable ones are released along
				// the way.
				if (f.canWrite()) {
					Log.d(TAG, "persisted URI " + perm.getUri().getPath() + " is writable");
					bWritableUriFound = true;
					wdiruri = perm.getUri();
					break;
				} else {
					// Release unused Uri
					Log.d(TAG, "persisted URI " + perm.getUri().getPath() + " is NOT writable");
					getContentResolver().releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}

			// Without a usable stored directory, the user picks one. Its permission is persisted
			// in onActivityResult.
			if (bWritableUriFound && (wdiruri != null))
			{
				new GenerateReport(this, wdiruri).execute("All");
			} else
			{
				// Open select directory dialog
				Intent intentSelectDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Optionally, specify a URI for the directory that should be opened in
				// the system file picker before your app creates the document.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					intentSelectDir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
				}
				startActivityForResult(intentSelectDir, SELECT_REPORTFILE_REQUEST);
			}
		}
		else if (item.getItemId() == R.id.itemExport)
		{
			Log.d(TAG, "Export Menu selected");

			// Get all persistent uris
			boolean bWritableUriFound = false;
			Uri wdiruri = null;
			for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
				DocumentFile f = DocumentFile.fromTreeUri(this, perm.getUri());

				if (f.canWrite()) {
					Log.d(TAG, "persisted URI " + perm.getUri().getPath() + " is writable");
					bWritableUriFound = true;
					wdiruri = perm.getUri();
					break;
				} else {
					// Release unused Uri
					Log.d(TAG, "persisted URI " + perm.getUri().getPath() + " is NOT writable");
					getContentResolver().releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}

			if (bWritableUriFound && (wdiruri != null))
			{
				new ExportImport(this, wdiruri, EXPORT_DB).execute("Export");
			} else
			{
				// Open select directory dialog
				Log.d(TAG, "Sending Intent ACTION_OPEN_DOCUMENT_TREE ");
				Intent intentSelectDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Optionally, specify a URI for the directory that should be opened in
				// the system file picker before your app creates the document.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					intentSelectDir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
				}
				startActivityForResult(intentSelectDir, SELECT_EXPORTFILE_REQUEST);
			}
		}
		else if (item.getItemId() == R.id.itemDatadir)
		{
			Log.d(TAG, "Datadir Menu selected");
			// Open select directory dialog
			Log.d(TAG, "Sending Intent ACTION_OPEN_DOCUMENT_TREE ");
			Intent intentSelectDir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// Optionally, specify a URI for the directory that should be opened in
			// the system file picker before your app creates the document.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				intentSelectDir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
			}
			startActivityForResult(intentSelectDir, SELECT_DATADIR_REQUEST);
		}
		else if (item.getItemId() == R.id.itemImport)
		{
			Log.d(TAG, "Import Menu selected");
			// Open open file dialog only for valid files
			Intent intentSelectFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intentSelectFile.addCategory(Intent.CATEGORY_OPENABLE);
			intentSelectFile.setType("text/comma-separated-values");

			// Optionally, specify a URI for the file that should be used as the initial
			// URI when the file picker shows up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				intentSelectFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
			}

			intentSelectFile.putExtra(Intent.EXTRA_TITLE, getString(R.string.ExportFile));
			startActivityForResult(intentSelectFile, SELECT_IMPORTFILE_REQUEST);
		}
		return true;
	}

	/*
	* Methods for ContextMenu
	*/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor cursor = (Cursor) recordListView.getItemAtPosition(info.position);
		// iType 1 is an absence and 2 is overtime. Every other type gets the normal clock record
		// menu.
		int iContextType = cursor.getInt(cursor.getColumnIndexOrThrow("iType"));

		// Load right context menu according to selected type
		switch (iContextType)
		{
			case DbHelper.TYPE_ABSENCE:
				// absence record
				inflater.inflate(R.menu.contextmenuabsence, menu);
				break;
			case DbHelper.TYPE_OVERTIME:
				// overtime record
				inflater.inflate(R.menu.contextmenuovertime, menu);
				break;
			default:
				inflater.inflate(R.menu.contextmenu, menu);
				break;
		}

	}

	// Take action when an item from context menu is selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = (Cursor) recordListView.getItemAtPosition(info.position);
		int iRecordId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

		if (item.getItemId() == R.id.contextDelete)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String sConfirmation = cursor.getString(cursor.getColumnIndexOrThrow("sStartDate")) + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("sListboxText"));
			builder.setMessage(sConfirmation)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ConfirmationTitle);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "removing item with id=" + iRecordId);
					getContentResolver().delete(CONTENT_URI_TIMERECORDS, "_id=?", new String[]{String.valueOf(iRecordId)});
					lm.restartLoader(iFilter, null, mCallbacks);
					timerHandler.post(totalHours);
				}
			});
			builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (item.getItemId() == R.id.contextEditAbsence)
		{
			Log.d(TAG, "Edit Absence, pos=" + info.position);
			// Start Absence Activity and wait for result
			Intent intent = new Intent(this, AbsenceActivity.class);
			intent.putExtra("iType", EDIT_ABSENCE_REQUEST);
			intent.putExtra("iRecordId", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			startActivityForResult(intent, EDIT_ABSENCE_REQUEST);
		}else if (item.getItemId() == R.id.contextEditOvertime)
		{
			Log.d(TAG, "Edit Overtime, pos=" + info.position);
			// Start Overtime Activity and wait for result
			Intent intent = new Intent(this, OvertimeActivity.class);
			intent.putExtra("iType", EDIT_OVERTIME_REQUEST);
			intent.putExtra("iRecordId", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			startActivityForResult(intent, EDIT_OVERTIME_REQUEST);
		}  else if (item.getItemId() == R.id.contextEditClockIn)
		{
			Log.d(TAG, "Edit ClockIn, pos=" + info.position);
			// Start Time-Picker Activity and wait for result
			Intent intent = new Intent(this, TimeSetActivity.class);
			intent.putExtra("iType", EDIT_CLOCKIN_REQUEST);
			intent.putExtra("iRecordId", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			intent.putExtra("lInitialTime", cursor.getLong(cursor.getColumnIndexOrThrow("iStartTime")));
			// For the start time, the record's end time is passed as the limit.
			intent.putExtra("lTimeLimit", cursor.getLong(cursor.getColumnIndexOrThrow("iEndTime")));

			startActivityForResult(intent, EDIT_CLOCKIN_REQUEST);
		} else if (item.getItemId() == R.id.contextEditClockOut)
		{
			Log.d(TAG, "Edit ClockOut, pos=" + info.position);
			// Start Time-Picker Activity and wait for result
			Intent intent = new Intent(this, TimeSetActivity.class);
			intent.putExtra("iType", EDIT_CLOCKOUT_REQUEST);
			intent.putExtra("iRecordId", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			intent.putExtra("lInitialTime", cursor.getLong(cursor.getColumnIndexOrThrow("iEndTime")));
			// For the end time, the record's start time is passed as the limit.
			intent.putExtra("lTimeLimit", cursor.getLong(cursor.getColumnIndexOrThrow("iStartTime")));
			startActivityForResult(intent, EDIT_CLOCKOUT_REQUEST);
		} else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Fromhtml that checks Android version
	 * @param html input html-text
	 * @return source without html-tags
	 */
	@SuppressWarnings("deprecation")
	private static Spanned fromHtml(String html)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	/**
	 * Generate mail and attach generated file
	 */
	private void sendEmail(Context context, Uri uri, String sMailsubject)
	{
		String toEmail;
		Intent intEmail;

		SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
		toEmail = settings.getString("Mailaddress", "");

		String sMailPackage = settings.getString("Mailpackage", "com.google.android.gm");

		if (!toEmail.isEmpty())
		{
			intEmail = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", toEmail, null));
			intEmail.setPackage(sMailPackage);
			// These two packages get the file as a spreadsheet, without recipient or body text.
			// All others get a mail with recipient, subject, body and attachment.
			if (sMailPackage.equals("com.google.android.apps.docs") || sMailPackage.equals("com.microsoft.skydrive"))
			{
				intEmail.setType("application/vnd.ms-excel");
				intEmail.putExtra(Intent.EXTRA_SUBJECT, sMailsubject);
				intEmail.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				intEmail.setType("message/rfc822");
				intEmail.putExtra(Intent.EXTRA_SUBJECT, sMailsubject);
				intEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
				intEmail.putExtra(Intent.EXTRA_STREAM, uri);
				intEmail.putExtra(Intent.EXTRA_TEXT, fromHtml("<b>" + sMailsubject + "</b>"));
			}

			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intEmail, 0);
			// Starting only when an activity resolves avoids an ActivityNotFoundException.
			// Otherwise the user is told which app is missing.
			boolean isIntentSafe = activities.size() > 0;

			if (isIntentSafe)
			{
				startActivity(intEmail);
			}
			else
			{
				CharSequence sAppName;
				try
				{
					ApplicationInfo applicationInformation = packageManager.getApplicationInfo(sMailPackage, 0);
					sAppName = packageManager.getApplicationLabel(applicationInformation);
					Toast.makeText(context, getString(R.string.MailAppError, sAppName), Toast.LENGTH_LONG).show();
				}
				catch (final PackageManager.NameNotFoundException e)
				{
					Log.e(TAG, "NameNotFound exception");
					Toast.makeText(context, getString(R.string.MailAppNotFound, sMailPackage), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Delivers a millisecond time value with seconds and milliseconds set to 0.
	 * @return Time value in milliseconds
	 */
	private long currentTimeMillisCut()
	{
		long lTimeCut;
		Calendar calendar = Calendar.getInstance();
		lTimeCut = System.currentTimeMillis();
		calendar.setTimeInMillis(lTimeCut);
		// All clock times are cut to whole minutes, so durations are whole minutes. Example:
		// 08:15:42.123 becomes 08:15:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		lTimeCut = calendar.getTimeInMillis();

		return lTimeCut;
	}

	/**
	 * Delivers a millisecond time value with seconds and milliseconds set to 0.
	 * @param lTime Time value in milliseconds
	 * @return Time value in milliseconds
	 */
	private long TimeMillisCut(long lTime)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lTime);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		lTime = calendar.getTimeInMillis();

		return lTime;
	}

	/**
	 * Recalculate all records in DB
	 */
	private void Recalculate()
	{
		Log.d(TAG, "Recalculate sHoursWorked");
		Cursor cursor;
		String[] mSelectionArgs;
		String mSelectionClause;
		String[] mProjection;
		int iCount = 0;
		long lStartTime = System.currentTimeMillis();

		// get records from DB
		// Defines a projection that specifies the columns from the table
		mProjection = new String[]
				{
						"_id",                    // ID column
						"iStartTime", 	  		  // start time column
						"iEndTime", 	  		  // end time column
						"sHoursWorked"
				};

		// Defines a where argument for selection of only rows with type = 0
		mSelectionClause = "iType=?";
		// The array containing the value
		mSelectionArgs = new String[]{Integer.toString(DbHelper.TYPE_CLOCK)};
		// Execute the DB Query
		cursor = getContentResolver().query(CONTENT_URI_TIMERECORDS, mProjection, mSelectionClause, mSelectionArgs, null);
		// Only records of iType 0 are rewritten. Their start and end are cut to whole minutes, and
		// both hour fields are recomputed from the cut values.
		if (cursor != null)
		{
			ContentValues values = new ContentValues();
			long lStartTimeCut, lEndTimeCut, lHours;
			int iHoursWorked, iHours, iMin;
			int iId;

			if (cursor.moveToFirst())
			{
				do {
					iId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					// cut off seconds and milliseconds
					lStartTimeCut = TimeMillisCut(cursor.getLong(cursor.getColumnIndexOrThrow("iStartTime")));
					lEndTimeCut = TimeMillisCut(cursor.getLong(cursor.getColumnIndexOrThrow("iEndTime")));
					lHours = lEndTimeCut - lStartTimeCut;

					// calculate Hours and Minutes
					iHoursWorked = (int) lHours / 60000;	// calculate minutes rounded size- long-type is not necessary here
					// calculate hours and minutes
					iHours = iHoursWorked / 60;
					iMin = iHoursWorked % 60;

					iCount++;

					// Update rows
					// Define an object to update the record
					values.clear();
					// Change HoursWorked text in DB
					values.put("sHoursWorked", String.format(Locale.GERMAN, "%01d:%02d", iHours, iMin));
					// Change HoursWorked double value in DB
					values.put("rHoursWorked", lHours / 3600000.0);
					// Change StartTime in DB
					values.put("iStartTime", lStartTimeCut);
					// Change EndTime in DB
					values.put("iEndTime", lEndTimeCut);


					if (getContentResolver().update(CONTENT_URI_TIMERECORDS, values, "_id=?", new String[]{String.valueOf(iId)}) != 1)
					{
						Log.e(TAG, "DB Update Failed");
					}
				} while (cursor.moveToNext()) ;
			}

			if (!cursor.isClosed())
			{
				cursor.close();
			}
			Log.d(TAG, "iCount: " + iCount);
			Log.d(TAG, "Recalculate needed " + (System.currentTimeMillis() - lStartTime) / 1000.0 + " s");
		}
	}

	/**
	 * Background generation of the report file
	 */
	private class GenerateReport extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		private long lStartTime;
		private final Uri uriFilename;
		private final Context context;
		private final boolean bCompressFile;
		private int iYear;
		private Uri uriReport;

		private GenerateReport(Context context, Uri uri)
		{
			this.context = context;
			this.uriFilename = uri;

			// read data from Preferences
			SharedPreferences settings = getSharedPreferences("TimeClock", MODE_PRIVATE);
			iYear = Integer.parseInt(settings.getString("ReportYear", "0"));
			// A ReportYear of "0" (the default) means the current year.
			if (iYear == 0)
			{
				// if no year is given in preferences then use actual year
				iYear = Calendar.getInstance().get(Calendar.YEAR);
			}

			bCompressFile = Boolean.parseBoolean(settings.getString("ZipReport", "false"));
		}

		@Override
		protected void onPreExecute()
		{
			lStartTime = System.currentTimeMillis();
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(R.string.MsgCreateReport));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... files)
		{
			DocumentFile outDir = DocumentFile.fromTreeUri(context, uriFilename);
			String sMimeType, sFilename;
			if (bCompressFile)
			{
				sFilename = getString(R.string.OutFile, iYear) + ".zip";
				sMimeType = "application/zip";
			}
			else
			{
				sFilename = getString(R.string.OutFile, iYear) + ".xls";
				sMimeType = "application/vnd.ms-excel";
			}
			DocumentFile oldFile = outDir.findFile(sFilename);

			// Any earlier file with the same name is deleted first so the new report replaces it.
			if (oldFile != null) {
				Log.d(TAG, "Removing old " + oldFile.getName());
				try {
					// uses the android.provider.DocumentsContract
					DocumentsContract.deleteDocument(getContentResolver(), oldFile.getUri());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			uriReport = outDir.createFile(sMimeType, sFilename).getUri();

			Log.d(TAG, "Generate Report " + uriReport.getPath());

			return new ReportHelper(context).writeReportFile(iYear, uriReport, bCompressFile);
		}

		@Override
		protected void onPostExecute(String sMessage)
		{
			Log.d(TAG, "OnPostExecute");
			sendEmail(context, uriReport, getString(R.string.ClockData) + " " + iYear);
			Log.d(TAG, "Report needed " + (System.currentTimeMillis() - lStartTime) / 1000.0 + " s");
			dialog.dismiss();
			Toast.makeText(context, sMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background Export and Import to File
	 */
	private class ExportImport extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		private long lStartTime;
		private final Uri uriSelected;
		private final Context context;
		private final int iType;
		private int iResult;
		private Uri uriExport;

		private ExportImport(Context context, Uri uri, int iType)
		{
			this.context = context;
			this.iType = iType;
			this.uriSelected = uri;
		}

		@Override
		protected void onPreExecute()
		{
			lStartTime = System.currentTimeMillis();
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (iType == EXPORT_DB)
			{
				dialog.setMessage(getString(R.string.MsgDBExport));
			} else
			{
				dialog.setMessage(getString(R.string.MsgDBImport));
			}
			dialog.show();
		}

		@Override
		protected String doInBackground(String... files)
		{
			String sPopupMessage = "";
			ExportImportHelper dbhelper = new ExportImportHelper(context);

			if (iType == EXPORT_DB)
			{
				DocumentFile outDir = DocumentFile.fromTreeUri(context, uriSelected);
				String sFilename = getString(R.string.ExportFile);
				DocumentFile oldFile = outDir.findFile(sFilename);

				if (oldFile != null) {
					Log.d(TAG, "Removing old " + oldFile.getName());
					try {
						DocumentsContract.deleteDocument(getContentResolver(), oldFile.getUri());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				uriExport = outDir.createFile("text/comma-separated-values", sFilename).getUri();

				Log.d(TAG, "Generate Export " + uriExport.getPath());

				iResult = dbhelper.ExportDB(uriExport);

				if (iResult < 0)
				{
					sPopupMessage = getString(R.string.ExportError);
				} else
				{
					sPopupMessage = getResources().getQuantityString(R.plurals.ExportOK, iResult, iResult);
				}
			} else
			{
				iResult = dbhelper.ImportDB(uriSelected);
				// -2 means the database already holds records. Any other negative value is a
				// general import error.
				if (iResult >= 0)
				{
					sPopupMessage = getResources().getQuantityString(R.plurals.ImportOK, iResult, iResult);
				} else if (iResult == -2)
				{
					sPopupMessage = getString(R.string.DBnotEmpty);
				} else
				{
					sPopupMessage = getString(R.string.ImportError);
				}

			}
			return sPopupMessage;
		}

		@Override
		protected void onPostExecute(String sMessage)
		{
			Log.d(TAG, "Export/Import needed " + (System.currentTimeMillis() - lStartTime) / 1000.0 + " s");
			dialog.dismiss();
			// Mail and list reload happen only when at least one record was processed. The toast
			// is shown in every case.
			if (iResult > 0)
			{
				if (iType == EXPORT_DB)
				{
					sendEmail(context, uriExport,getString(R.string.ClockDBExport));
				}
				if (iType == IMPORT_DB)
				{
					lm.restartLoader(iFilter, null, mCallbacks);
				}
			}
			Toast.makeText(context, sMessage, Toast.LENGTH_LONG).show();
		}
	}
}
