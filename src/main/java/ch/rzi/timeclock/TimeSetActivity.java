package ch.rzi.timeclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Activity defining a Time Picker to set Clock In/Out Time
 *
 * Extras have following content:
 *      iType (int)       0=Clock In, 1=Clock Out,
 *                        2=Edit Clock In, 3=Edit Clock Out
 *      lTimeLimit (long) Depending on iType
 *                        For iType 0         ignored
 *                        For iType 1         earliest time clock can be
 *                        For iType 2         latest time clock in can be
 *                        For iType 3         earliest time clock out can be
 *      iRecordId (int)   For iType 2 & 3     id of record to update
 *                        Other values        ignored
 *      lInitialTime      Initial time to display
 *
 *  Returns in extras:
 *      lTimeSet          Time set by TimePicker
 *      iRecordId         For iType 2 & 3     id passed in for record being edited
 */
public class TimeSetActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "TimeSetActivity";
    private DatePicker datePicker;
    private TimePicker timePicker;
    private int iType;
    private long lTimeLimit;
    private int iRecordId;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        //Use selected theme
        final SharedPreferences pref = getSharedPreferences ("TimeClock", Context.MODE_PRIVATE);
        // The theme has to be applied before setContentView, or the layout is inflated with the
        // old theme.
        if (pref.getString("DarkTheme", "false").equals("true"))
        {
            getApplication().setTheme (R.style.DarkTheme);
            this.setTheme (R.style.DarkTheme);
        }
        else
        {
            getApplication().setTheme (R.style.LightTheme);
            this.setTheme (R.style.LightTheme);
        }
        setContentView(R.layout.activity_timeset);
        Log.d (TAG, "OnCreate");
        datePicker = findViewById (R.id.datePicker);
        timePicker = findViewById (R.id.timePicker);
        timePicker.setIs24HourView (true);


        //Get initial time and set picker
        iRecordId = getIntent().getIntExtra ("iRecordId", 0);
        long lInitialTime = getIntent().getLongExtra ("lInitialTime", 0);
        Log.d (TAG, "InitialTime is " + lInitialTime);

        // A missing or zero lInitialTime leaves both pickers at the values the layout starts them
        // with.
        if (lInitialTime > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis (lInitialTime);
            datePicker.updateDate (cal.get (Calendar.YEAR), cal.get (Calendar.MONTH), cal.get (Calendar.DAY_OF_MONTH));
            // setHour and setMinute need API level 23 or later.
            timePicker.setHour (cal.get (Calendar.HOUR_OF_DAY));
            timePicker.setMinute (cal.get (Calendar.MINUTE));
        }

        //Get iType and lTimeLimit to see what we're looking for
        iType = getIntent().getIntExtra ("iType", -1);
        lTimeLimit = getIntent().getLongExtra ("lTimeLimit", 0);
        switch (iType)
        {
        case MainActivity.PICK_CLOCKIN_REQUEST: //Clock In
            setTitle (R.string.timesetin_title);
            Calendar cal = Calendar.getInstance();
            // This only stops days after today. A later time today is rejected by isValid, which
            // compares against the clock when OK is pressed.
            datePicker.setMaxDate (cal.getTimeInMillis());
            // New clock entries never return a record id, even if the caller passed one.
            iRecordId = 0;
            break;

        case MainActivity.PICK_CLOCKOUT_REQUEST: //Clock Out
            setTitle (R.string.timesetout_title);
            iRecordId = 0;
            if (lTimeLimit > 0)
                datePicker.setMinDate (lTimeLimit-1000);
            break;

        case MainActivity.EDIT_CLOCKIN_REQUEST: //Edit Clock In
            setTitle (R.string.contextEditClockIn);
            if (lTimeLimit > 0)
                datePicker.setMaxDate (lTimeLimit);
            iRecordId = getIntent().getIntExtra ("iRecordId", 0);
            break;

        case MainActivity.EDIT_CLOCKOUT_REQUEST: //Edit Clock Out
            setTitle (R.string.contextEditClockOut);
            if (lTimeLimit > 0)
            {
                // The limit is moved back to midnight of its day, with seconds and milliseconds
                // kept, and then one more second is removed. Example: a limit of 14:30:15 gives a
                // minimum of 00:00:14 on the same day, so that whole day stays selectable.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis (lTimeLimit);
                calendar.set (Calendar.HOUR_OF_DAY, 0);
                calendar.set (Calendar.MINUTE, 0);
                datePicker.setMinDate (calendar.getTimeInMillis()-1000);
            }
            iRecordId = getIntent().getIntExtra ("iRecordId", 0);
            break;

        // An unknown type sets no title or limits. isValid then rejects every OK, so only Cancel
        // can close the screen.
        default:
            Log.e (TAG, "Unknown Activity Type " + iType + " received" );
            break;

        }

        Button okButton = findViewById (R.id.buttonOK);
        okButton.setOnClickListener (this);

        Button cancelButton = findViewById (R.id.buttonCancel);
        cancelButton.setOnClickListener (this);

    }


    /**
     * Seconds and milliseconds are zeroed, so limits are checked at minute resolution. Example:
     * with a limit of 08:15:30, picking 08:15 gives 08:15:00, which is below the limit and is
     * rejected for clock out.
     */
    private long getTimeFromPickers()
    {
        Calendar cal = Calendar.getInstance();
        int iHour = timePicker.getHour();
        int iMinute = timePicker.getMinute();
        // Calendar and DatePicker both count months from 0, so the month is passed through
        // unchanged.
        cal.set (datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), iHour, iMinute);
        cal.set (Calendar.SECOND, 0);
        cal.set (Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();

    }


    //Handle button events
    @Override
    public void onClick (View v)
    {
        Log.d (TAG, "onClick");

        int id = v.getId();
        if (id == R.id.buttonOK)
        {
            Intent intent = new Intent();
            //Get time selected from pickers
            long lTimeSelected = getTimeFromPickers();
            // On an invalid time a toast has already been shown, and the activity stays open for
            // another try.
            if (!isValid (lTimeSelected))
                return;
            intent.putExtra ("lTimeSet", lTimeSelected);
            // iRecordId is put in the result only when it is positive, so callers must check
            // whether the extra is present.
            if (iRecordId > 0)
                intent.putExtra ("iRecordId", iRecordId);
            setResult (RESULT_OK, intent);
            finish();
        }
        else if (id == R.id.buttonCancel)
        {
            setResult (RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Returns true only when lTimeSelected is inside the bound for iType, and shows a toast
     * otherwise. For types 1 and 3 a zero lTimeLimit accepts any time.
     */
    private boolean isValid (long lTimeSelected)
    {
        switch (iType)
        {
        case MainActivity.PICK_CLOCKIN_REQUEST: //Clock In
            Calendar calendar = Calendar.getInstance();
            if (lTimeSelected > calendar.getTimeInMillis())
            {
                Toast.makeText (this, R.string.ClockInInFuture, Toast.LENGTH_LONG).show();
                return false;
            }
            else
                return true;


        case MainActivity.PICK_CLOCKOUT_REQUEST: //Clock Out
            if (lTimeSelected < lTimeLimit)
            {
                Toast.makeText (this, R.string.ClockOutOfRange, Toast.LENGTH_LONG).show();
                return false;
            }
            else
                return true;

        case MainActivity.EDIT_CLOCKIN_REQUEST: //Edit Clock In
            if (lTimeSelected > lTimeLimit)
            {
                Toast.makeText (this, R.string.ClockInOfRange, Toast.LENGTH_LONG).show();
                return false;
            }
            else
                return true;

        case MainActivity.EDIT_CLOCKOUT_REQUEST: //Edit Clock Out
            if (lTimeSelected < lTimeLimit)
            {
                Toast.makeText (this, R.string.ClockOutOfRange, Toast.LENGTH_LONG).show();
                return false;
            }
            else
                return true;

        // Unknown types never yield RESULT_OK.
        default:
            Log.e (TAG, "Unknown Activity Type " + iType + " received" );
            return false;
        }
    }
}
