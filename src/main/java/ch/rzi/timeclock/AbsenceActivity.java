/*
 * Form for entering an absence (a reason, hours and remarks for a date) and writing it as time
 * records through the DbProvider content provider. onCreate applies the stored theme, then reads
 * the intent's iType extra to either load one existing record by _id for editing or prepare an
 * insert form for today. The date picker calls onDateChanged, which updates the weekday label and
 * rebuilds the days spinner so an absence starting Monday to Thursday can run up to Friday. On OK,
 * onClick checks the hours as H:mm, converts them to decimal hours and updates the record or
 * inserts one row per day, then finishes with RESULT_OK. The reason spinner's position is kept in
 * preferences between visits; the days position is kept across activity recreation.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AbsenceActivity extends Activity implements View.OnClickListener,
        DatePicker.OnDateChangedListener {
    private static final String TAG = "AbsenceActivity";
    private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";
    private static final String PATH_TIMERECORDS = "timerecords";
    private static final Uri CONTENT_URI_TIMERECORDS = Uri.parse("content://"
            + AUTHORITY + "/" + PATH_TIMERECORDS);
    /**
     * Stays -1 unless the intent is an edit request; it is the _id used both to load and to update
     * the record.
     */
    private int iRecordId = -1;
    /**
     * Request code from the intent; EDIT_ABSENCE_REQUEST selects edit mode, and only
     * ADD_ABSENCE_REQUEST enables the multi-day count and the ":00" completion in onClick.
     */
    private int iType;
    private EditText editHours;
    private EditText editRemarks;
    private Spinner spinnerReason;
    private Spinner spinnerDays;
    private DatePicker datePicker;
    private TextView tvWeekday;

    @Override
    public void onDateChanged(DatePicker v, int y, int m, int d) {
        int iDays = 0;

        Log.d(TAG, "onDateChanged");
        Calendar calendar = Calendar.getInstance();
        // Month is zero-based as the date picker delivers it, so it passes straight into
        // Calendar.set.
        calendar.set(y, m, d);

        tvWeekday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.LONG, Locale.getDefault()));

        List<String> lstDays = new ArrayList<>();
        lstDays.add(String.valueOf(1));
        spinnerDays.setEnabled(false);
        // Enable spinner for Monday to Thursday, allowing days up to Friday
        if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
                && calendar.get(Calendar.DAY_OF_WEEK) < Calendar.FRIDAY) {
            spinnerDays.setEnabled(true);
            // For Tuesday (DAY_OF_WEEK 3) the loop adds FRIDAY - 3 = 3 entries, giving choices 1
            // to 4, Tuesday through Friday; Friday and Saturday are not below FRIDAY and Sunday is
            // excluded, so they offer only 1 with the spinner disabled.
            iDays = Calendar.FRIDAY - calendar.get(Calendar.DAY_OF_WEEK);
            int n = 2;
            while (iDays > 0) {
                lstDays.add(String.valueOf(n));
                n++;
                iDays--;
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, lstDays);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter resets the selection to the first entry, which is why
        // onRestoreInstanceState reapplies the saved position only after calling this method.
        spinnerDays.setAdapter(dataAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("TimeClock", MODE_PRIVATE);
        String theme = prefs.getString("DarkTheme", "false");

        if (theme.equals("true")) {
            getApplication().setTheme(R.style.DarkTheme);
            setTheme(R.style.DarkTheme);
        } else {
            getApplication().setTheme(R.style.LightTheme);
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.activity_absence);

        Log.d(TAG, "onCreate");

        int iDays = 0;
        tvWeekday = findViewById(R.id.tvWeekday);

        Button buttonOK = findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(this);

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        spinnerReason = findViewById(R.id.spinnerReason);
        spinnerDays = findViewById(R.id.spinnerDays);
        editHours = findViewById(R.id.editHours);
        editRemarks = findViewById(R.id.editRemarks);
        datePicker = findViewById(R.id.datePicker);

        Intent intent = getIntent();
        iType = intent.getIntExtra("iType", 0);

        // An edit changes exactly one record, so the day count is hidden and left unused.
        if (iType == MainActivity.EDIT_ABSENCE_REQUEST) {
            iRecordId = intent.getIntExtra("iRecordId", 0);
            Log.d(TAG, "Edit Request for Record " + iRecordId);

            TextView textDays = findViewById(R.id.textDays);
            textDays.setVisibility(View.INVISIBLE);
            spinnerDays.setVisibility(View.INVISIBLE);

            final String[] columns = {"iStartTime", "sHoursWorked",
                    "sListboxText", "sRemarks"};

            final String selection = "_id=?";

            // Selects the single row whose _id matches the record id passed in the intent.
            Cursor cursor = getContentResolver().query(CONTENT_URI_TIMERECORDS,
                    columns, selection, new String[]{String.valueOf(iRecordId)},
                    "iStartTime ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    editHours.setText(cursor.getString(cursor
                            .getColumnIndexOrThrow("sHoursWorked")));
                    editRemarks.setText(cursor.getString(cursor
                            .getColumnIndexOrThrow("sRemarks")));

                    // This adapter is only used to look up the stored reason text's index, so it
                    // relies on the spinner listing selectReasonArray in the same order.
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter
                            .createFromResource(this, R.array.selectReasonArray,
                                    android.R.layout.simple_spinner_item);

                    String strReason = cursor.getString(cursor
                            .getColumnIndexOrThrow("sListboxText"));
                    int spinnerPosition = adapter.getPosition(strReason);
                    spinnerReason.setSelection(spinnerPosition);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(cursor.getLong(cursor
                            .getColumnIndexOrThrow("iStartTime")));
                    // Passing this as listener makes every later date change go through
                    // onDateChanged.
                    datePicker.init(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), this);

                    tvWeekday.setText(calendar.getDisplayName(
                            Calendar.DAY_OF_WEEK, Calendar.LONG,
                            Locale.getDefault()));
                }
                // The cursor is closed whether or not a row was found.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            Log.d(TAG, "Insert request");

            // A new absence starts with the stored Monday target, or 8:24 when none is stored,
            // whatever weekday is chosen.
            editHours.setText(prefs.getString("targetMonday", "8:24"));

            Calendar calendar = Calendar.getInstance();
            datePicker.init(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), this);

            tvWeekday.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                    Calendar.LONG, Locale.getDefault()));

            // The position saved by onPause is clamped to the current entry count, so a stored
            // index beyond the list falls back to the first reason.
            int reasonPosition = prefs.getInt("iSpinnerReason", 0);
            if (spinnerReason.getAdapter().getCount() > reasonPosition) {
                spinnerReason.setSelection(reasonPosition);
            } else {
                spinnerReason.setSelection(0);
            }

            // Same list onDateChanged builds, computed here for today so the spinner is filled
            // before the user touches the picker.
            List<String> lstDays = new ArrayList<>();
            lstDays.add(String.valueOf(1));
            spinnerDays.setEnabled(false);

            if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
                    && calendar.get(Calendar.DAY_OF_WEEK) < Calendar.FRIDAY) {
                spinnerDays.setEnabled(true);
                iDays = Calendar.FRIDAY - calendar.get(Calendar.DAY_OF_WEEK);
                int n = 2;
                while (iDays > 0) {
                    lstDays.add(String.valueOf(n));
                    n++;
                    iDays--;
                }
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, lstDays);
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerDays.setAdapter(dataAdapter);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        // The days entries are built in code, so their selected position is saved here and
        // reapplied after the list is rebuilt on restore.
        outState.putInt("iSpinnerDays", spinnerDays.getSelectedItemPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        // The date picker has its saved date back now, so the weekday label and the days list are
        // rebuilt for it, and the saved position indexes that list.
        onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        spinnerDays.setSelection(savedInstanceState.getInt("iSpinnerDays", 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        SharedPreferences prefs = getSharedPreferences("TimeClock", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Remembered so the next new absence opens with the same reason preselected.
        ed.putInt("iSpinnerReason", spinnerReason.getSelectedItemPosition());
        ed.apply();
    }

    private boolean validateTime(String time) {
        // Accepts hours 0 to 23 with one or two digits, a colon and exactly two minute digits
        // against the whole string: "8:24" and "23:59" pass, "24:00", "8" and "8:5" fail.
        return time.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]");
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");

        switch (v.getId()) {
            case R.id.buttonOK:
                int iMonth, iYear, iWeek, iDayOfYear;

                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth());
                // hour to 6am
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                // getInstance filled these from the current time; clearing them fixes each stored
                // iStartTime at 06:00:00.000 on the chosen day.
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);

                SimpleDateFormat format;
                format = new SimpleDateFormat("EEE d. MMM yyyy",
                        Locale.getDefault());

                ContentValues values = new ContentValues();

                String strHoursWorked = editHours.getText().toString();
                int iNumberOfDays = 1;
                if (iType == MainActivity.ADD_ABSENCE_REQUEST) {
                    // Position 0 holds "1", so the position plus one is the number of consecutive
                    // days to write.
                    iNumberOfDays = spinnerDays.getSelectedItemPosition() + 1;
                    // On new entries a bare hour count such as "8" becomes "8:00" so it passes
                    // validateTime.
                    if (!strHoursWorked.contains(":")) {
                        strHoursWorked = strHoursWorked.concat(":00");
                    }
                }
                Log.d(TAG, "NumberOfDays: " + iNumberOfDays);

                if (validateTime(strHoursWorked)) {
                    double dHoursWorked;
                    try {
                        dHoursWorked = Double.parseDouble(strHoursWorked);
                    } catch (NumberFormatException nfe) {
                        // For "8:24" the parts are 8 and 24, giving 8 + 24/60 = 8.4; both the text
                        // and the decimal value are written to each row.
                        String[] strTimeParts = strHoursWorked.split(":");
                        double dHours = Integer.parseInt(strTimeParts[0]);
                        double dMins = Integer.parseInt(strTimeParts[1]);
                        // dMins must be divided by 60 to get the correct
                        // floating value
                        dHoursWorked = dHours + dMins / 60;
                    }

                    // Writes one row per day starting at the picked date; the same ContentValues
                    // is cleared and refilled each pass.
                    for (int i = 1; i <= iNumberOfDays; i++) {
                        if (i > 1) {
                            // Moving DAY_OF_YEAR one past its value steps one day; a lenient
                            // Calendar, the default, carries past the year end into 1 January of
                            // the next year.
                            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
                        }

                        format.applyLocalizedPattern("EEE d. MMM yyyy");
                        values.clear();
                        values.put("iStartTime", calendar.getTimeInMillis());
                        values.put("sStartDate",
                                format.format(calendar.getTimeInMillis()));
                        format.applyLocalizedPattern("H:mm");

                        // The reason is stored as the displayed text, which edit mode later looks
                        // up by text to restore the spinner position.
                        values.put("sListboxText", spinnerReason
                                .getSelectedItem().toString());
                        values.put("sHoursWorked", strHoursWorked);
                        values.put("rHoursWorked", dHoursWorked);

                        // Calendar months are zero-based, so January is stored as 1.
                        iMonth = calendar.get(Calendar.MONTH) + 1;
                        values.put("iMonth", iMonth);
                        iYear = calendar.get(Calendar.YEAR);
                        values.put("iYear", iYear);
                        // Week numbering follows the default locale's first day of the week and
                        // minimal days in the first week.
                        iWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                        values.put("iWeek", iWeek);
                        iDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                        values.put("iDayOfYear", iDayOfYear);

                        // Marks the row as an absence rather than another kind of time record.
                        values.put("iType", DbHelper.TYPE_ABSENCE);
                        values.put("sRemarks", editRemarks.getText().toString());

                        // In edit mode the day count stays 1, so the loop runs once and updates
                        // only the record loaded in onCreate.
                        if (iType == MainActivity.EDIT_ABSENCE_REQUEST) {
                            Log.d(TAG, "OK Clicked for updating");
                            int rowsUpdated = getContentResolver().update(
                                    CONTENT_URI_TIMERECORDS, values, "_id=?",
                                    new String[]{String.valueOf(iRecordId)});
                            if (rowsUpdated != 1) {
                                Log.e(TAG, "DB Update Failed");
                            }
                        } else {
                            Log.d(TAG, "OK Clicked for inserting");
                            getContentResolver().insert(CONTENT_URI_TIMERECORDS,
                                    values);
                        }
                    }
                    // Reached only with valid hours; invalid input keeps the form open behind the
                    // error dialog so the user can correct it.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // display error dialog box with button OK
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

                // Nothing is written, and the caller gets RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

}
