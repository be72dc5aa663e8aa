/*
 * Switches the clock between clocked in and clocked out and carries out every effect of a switch.
 * toggleState reads and updates the TimeClock preferences (ClockIn, StartTime, EndTime,
 * RefreshRequired, autoLunchPendingAt) and writes each finished interval through addDbRecord into
 * the timerecords content provider. It also plans or cancels the auto-lunch alarm, which
 * BcastReceiver delivers back as an autolunch broadcast. After each switch it notifies both widget
 * classes, can vibrate, and sends the new state to a paired wearable through the Wearable data
 * layer. addDbRecord is static and needs only a ContentResolver.
 */
package ch.rzi.timeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * handle the toggling of the state times check if a time over midnight entry is necessary and if it
 * is, it creates two entries and store them into the database.
 * It also send an update to the wearable device
 *
 */

class ClockHelper {
    private static final String TAG = "TimeClock-ClockHelper";
    private final Context context;

    private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";
    private static final String PATH_TIMERECORDS = "timerecords";
    /**
     * Records are inserted through this provider URI rather than written to the database directly.
     */
    private static final Uri CONTENT_URI_TIMERECORDS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TIMERECORDS);

    // keys of the data map sent to the wearable device
    private static final String CLOCK_CHANGED = "/ch.rzi.timeclock/key.bClockChanged";
    /**
     * Each key names one field of the "/Update" data item; receivers look fields up by these exact
     * strings.
     */
    private static final String CLOCK_STATE = "/ch.rzi.timeclock/key.bClockIn";
    private static final String CLOCK_TIME = "/ch.rzi.timeclock/key.strTime";

    ClockHelper(Context context) {
        this.context = context;
    }

    /*
        Returns the given time in milliseconds with seconds and milliseconds cut off.
     */
    private long TimeMillisCut(long inmillis) {
        // Trimming to whole minutes keeps stored start and stop times on minute boundaries, so
        // minute differences in addDbRecord come out whole: 9:41:37.250 becomes 9:41:00.000.
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(inmillis);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        return cl.getTimeInMillis();
    }

    /*
        create db entry here when clock is toggled
        if day over the midnight
            create two entries
        else
            create one entry
     */
    static void addDbRecord(ContentResolver cr, long timeStart, long timeStop, boolean bSplitAtMidnight) {
        // Every value for the first record comes from the start time, so a record is filed under
        // the day, week, month and year in which it began.
        Calendar clStart = Calendar.getInstance();
        clStart.setTimeInMillis(timeStart);

        Log.d(TAG,"StartTime: " +
            String.format(Locale.GERMAN,"%01d:%02d:%02d",
                clStart.get(Calendar.HOUR_OF_DAY),
                clStart.get(Calendar.MINUTE),
                clStart.get(Calendar.SECOND) ));

        Calendar clStop = Calendar.getInstance();
        clStop.setTimeInMillis(timeStop);

        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("iMonth", clStart.get(Calendar.MONTH) + 1); // 0-11 --> 1-12
        cv.put("iYear", clStart.get(Calendar.YEAR));
        // WEEK_OF_YEAR follows the default locale's week rules, so week numbers can differ between
        // devices with different locales.
        cv.put("iWeek", clStart.get(Calendar.WEEK_OF_YEAR));
        cv.put("iDayOfYear", clStart.get(Calendar.DAY_OF_YEAR));
        cv.put("iType", DbHelper.TYPE_CLOCK);
        cv.put("iStartTime", timeStart);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM yyyy", Locale.getDefault());
        cv.put("sStartDate", sdf.format(timeStart));
        // The same formatter is reused: once the date is formatted it switches to hour:minute, and
        // every later start or end string relies on that pattern being active.
        sdf.applyLocalizedPattern("H:mm");
        cv.put("sStartTime", sdf.format(timeStart));
        // This value is only logged: it adds three days' worth of milliseconds to the start,
        // divides by one week's milliseconds and counts from 1.
        Log.d(TAG,"iEpocWeek: " + ((timeStart+259200000) / 604800000 + 1));

        // A record is split only when splitting is enabled and the stop falls on a later calendar
        // day or year than the start; with splitting off, an overnight interval stays one record
        // under the start day.
        if ((clStop.get(Calendar.DAY_OF_YEAR) > clStart.get(Calendar.DAY_OF_YEAR)
                || clStop.get(Calendar.YEAR) > clStart.get(Calendar.YEAR)) && bSplitAtMidnight) {
            Log.d(TAG,"Working over end of day. Splitting record...");

            Calendar clStartNew = Calendar.getInstance();
            clStartNew.setTimeInMillis(timeStart);

            // Stop time at midnight
            clStartNew.add(Calendar.DAY_OF_YEAR, 1);
            clStartNew.set(Calendar.HOUR_OF_DAY, 0);
            clStartNew.set(Calendar.MINUTE, 0);
            clStartNew.set(Calendar.SECOND, 0);
            clStartNew.set(Calendar.MILLISECOND, 0);

            cv.put("sEndTime", "0:00");
            cv.put("sListboxText", sdf.format(timeStart) + " - " + "0:00");

            // Example: a start at 22:30 gives 90 minutes to midnight, stored as "1:30" and 1.5
            // hours.
            long millisWorked = clStartNew.getTimeInMillis() - timeStart;
            double hoursDecimal = (double) millisWorked / 3600000;

            int minDiff = (int) (clStartNew.getTimeInMillis() - timeStart) / 60000;
            int hrs = minDiff / 60;
            minDiff = minDiff % 60;

            cv.put("sHoursWorked",
                    String.format(Locale.GERMAN, "%01d:%02d", hrs, minDiff));
            cv.put("iEndTime", clStartNew.getTimeInMillis());
            cv.put("rHoursWorked", hoursDecimal);

            cr.insert(CONTENT_URI_TIMERECORDS, cv);
            cv.clear();

            //Start a new day
            timeStart = clStartNew.getTimeInMillis();
            cv.put("iMonth", clStartNew.get(Calendar.MONTH) + 1); // 0-11 --> 1-12
            cv.put("iYear", clStartNew.get(Calendar.YEAR));
            cv.put("iWeek", clStartNew.get(Calendar.WEEK_OF_YEAR));
            cv.put("iDayOfYear", clStartNew.get(Calendar.DAY_OF_YEAR));
            cv.put("iType", DbHelper.TYPE_CLOCK);
            cv.put("iStartTime", timeStart);
            // The date pattern is restored for the new day's date and then set back to hour:minute
            // before the shared end-time code runs.
            sdf.applyLocalizedPattern("EEE d. MMM yyyy");
            cv.put("sStartDate", sdf.format(timeStart));
            sdf.applyLocalizedPattern("H:mm");
            cv.put("sStartTime", sdf.format(timeStart));
        }

        // Reached both for a single record and for the second half of a split. Continuing the
        // example with a stop at 1:15, the second record reads "0:00 - 1:15", "1:15" and 1.25
        // hours.
        cv.put("sEndTime", sdf.format(timeStop));
        cv.put("sListboxText", sdf.format(timeStart) + " - " + sdf.format(timeStop));

        long millisWorked = timeStop - timeStart;
        double hoursDecimal = (double) millisWorked / 3600000;
        // Hours and remaining minutes of the whole-minute difference; 135 minutes gives "2:15".
        int minDiff = (int) (timeStop - timeStart) / 60000;
        int hrs = minDiff / 60;
        minDiff = minDiff % 60;

        cv.put("sHoursWorked", String.format(Locale.GERMAN, "%01d:%02d", hrs, minDiff));
        cv.put("iEndTime", timeStop);
        cv.put("rHoursWorked", hoursDecimal);

        cr.insert(CONTENT_URI_TIMERECORDS, cv);
        Log.d(TAG,"DB Record Added");
    }

    /*
        Toggle the clock state between clocked in and clocked out
     */
    void toggleState(boolean vibrate, boolean bAutoLunch) {
        // The stored ClockIn flag decides the direction: true clocks out and records the interval,
        // false clocks in.
        SharedPreferences pref = context.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
        boolean bClockedIn = pref.getBoolean("ClockIn", false);
        // Stored as a string; an absent key means splitting is on.
        String sSplitAtMidnight = pref.getString("splitAtMidnight","true");
        boolean bSplitAtMidnight = Boolean.parseBoolean(sSplitAtMidnight);
        SharedPreferences.Editor edit = pref.edit();
        PendingIntent piLunch;
        long dtAlarm = 0;

        Intent i = new Intent(context, BcastReceiver.class);
        i.setAction("ch.rzi.timeclock.autolunch");
        // Same action and request code 3 as in BcastReceiver, so this PendingIntent replaces the
        // one from the last toggle or boot, and cancelling it stops whichever lunch alarm is
        // pending.
        piLunch = PendingIntent.getBroadcast(context, 3, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (bClockedIn) {
            // StartTime was written when clocking in; it is read here before being reset to 0
            // below.
            long timeStart = pref.getLong("StartTime", 0);
            edit.putBoolean("ClockIn", false);
            long timeStop = TimeMillisCut(System.currentTimeMillis());
            edit.putLong("StartTime", 0);
            edit.putLong("EndTime", timeStop);
            edit.putBoolean("RefreshRequired", true);
            edit.apply();
            addDbRecord(context.getContentResolver(), timeStart, timeStop, bSplitAtMidnight);
            // inform wearable device
            sendUpdateToWearable(false, timeStop, true);

            // bAutoLunch is true only when this toggle came from the auto-lunch alarm, and the
            // lunch is then timed from this clock-out. With durationLunch "0:45" and a stop at
            // 12:00, the next alarm fires at 12:45, and its toggle clocks back in.
            if (bAutoLunch) {
                String sLunchDuration = pref.getString("durationLunch", "unknown");
                String[] arrLunchDurationEntry = sLunchDuration.split(":");
                // A value without exactly one colon, such as the "unknown" default, sets no alarm
                // and leaves dtAlarm at 0.
                if (arrLunchDurationEntry.length == 2) {
                    Calendar clPending = Calendar.getInstance();
                    clPending.setTimeInMillis(timeStop);
                    clPending.add(Calendar.HOUR_OF_DAY, Integer.parseInt(arrLunchDurationEntry[0]));
                    clPending.add(Calendar.MINUTE, Integer.parseInt(arrLunchDurationEntry[1]));
                    dtAlarm = clPending.getTimeInMillis();
                    if (am != null) {
                        // Operate in low power mode.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dtAlarm, piLunch);
                    }
                    Log.d(TAG, "autoLunch alarm was set");
                }
            } else {
                // A manual clock-out drops any pending lunch alarm.
                if (am != null) {
                    am.cancel(piLunch);
                }
            }

            // 0 means no alarm is pending; BcastReceiver re-arms only positive values after a
            // reboot.
            edit.putLong("autoLunchPendingAt", dtAlarm);
            edit.apply();

            Log.d(TAG,"Clocked Out");
        } else {
            edit.putBoolean("ClockIn", true);
            long timeStart = TimeMillisCut(System.currentTimeMillis());
            edit.putLong("StartTime", timeStart);
            edit.putLong("EndTime", 0);
            edit.putBoolean("RefreshRequired", true);
            // commit writes synchronously, so the clocked-in state is stored before the wearable
            // update and the alarm planning.
            edit.commit();
            // inform wearable device
            sendUpdateToWearable(true, timeStart, true);

            // Any earlier lunch alarm is cancelled before a new one is planned.
            if (am != null)
                am.cancel(piLunch);
            Log.d(TAG,"Cancel old autoLunch alarm");

            String sAutoLunch = pref.getString("autoLunch", "false");
            if (sAutoLunch.equals("true")) {
                Log.d(TAG,"AutoLunch is enabled");
                String sLunchStart = pref.getString("startLunch", "unknown");
                String[] arrStartLunchEntry = sLunchStart.split(":");
                if (arrStartLunchEntry.length == 2) {
                    long diff;
                    long dtCurrent = Calendar.getInstance().getTimeInMillis();
                    Calendar clPending = Calendar.getInstance();
                    // The lunch time is placed on today's date at the configured hour and minute.
                    clPending.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrStartLunchEntry[0]));
                    clPending.set(Calendar.MINUTE, Integer.parseInt(arrStartLunchEntry[1]));
                    clPending.set(Calendar.SECOND, 0);
                    clPending.set(Calendar.MILLISECOND, 0);
                    String sWorkBeforeLunch = pref.getString("workBeforeLunch", "unknown");
                    String[] arrWorkBeforeEntry = sWorkBeforeLunch.split(":");
                    long workBeforeLunch;
                    if (arrWorkBeforeEntry.length == 2) {
                        // Converts "H:MM" to milliseconds: "3:30" gives (3*60+30)*60000 =
                        // 12600000.
                        workBeforeLunch = (Integer.parseInt(arrWorkBeforeEntry[0]) * 60 + Integer.parseInt(arrWorkBeforeEntry[1])) * 60000;
                    } else {
                        workBeforeLunch = 0;
                        Log.e(TAG,"Invalid workBeforeLunch Entry");
                    }
                    diff = dtCurrent + workBeforeLunch;
                    // Example with startLunch "12:00" and workBeforeLunch "3:00": clocking in at
                    // 8:00 reaches 11:00 before lunch, so an alarm is set for 12:00. Clocking in
                    // at 10:00 reaches 13:00, so no alarm is set and 0 is stored.
                    if (diff < clPending.getTimeInMillis()) {
                        // only set alarm if lunch starts after the required work time before lunch
                        dtAlarm = clPending.getTimeInMillis();
                        if (am != null) {
                            // Operate in low power mode.
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dtAlarm, piLunch);
                        }
                        Log.d(TAG, "autoLunch alarm was set");
                    }
                } else {
                    Log.e(TAG,"Invalid startLunch Entry");
                }
            }
            edit.putLong("autoLunchPendingAt", dtAlarm);
            edit.apply();
            Log.d(TAG,"Clocked In");
        }

        // Both widget classes receive an explicit CLOCKED broadcast so they can show the new
        // state.
        Intent intent = new Intent(context, WidgetLarge.class);
        intent.setAction("ch.rzi.timeclock.CLOCKED");
        context.sendBroadcast(intent);
        intent = new Intent(context, WidgetMedium.class);
        intent.setAction("ch.rzi.timeclock.CLOCKED");
        context.sendBroadcast(intent);

        /* vibrate to client after toggling clock if desired */
        if (vibrate) {
            Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vb != null) {
                // Any running vibration is stopped first so the 250 ms pulse starts fresh.
                vb.cancel();
                int milliseconds = 250;
                // API 26 and later use a one-shot effect with alarm audio attributes; older
                // versions use the plain duration call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    vb.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes);
                } else
                    vb.vibrate(milliseconds);
            }
        }
    }

    /**
     * Informs the wearable device about the new state
     */
    void sendUpdateToWearable(boolean bClockIn, long lTime, boolean bClockChanged) {
        // Publishes clock state, time and change flag as an urgent data item under "/Update";
        // putDataItem returns without waiting for delivery.
        PutDataMapRequest dataMap = PutDataMapRequest.create("/Update");
        dataMap.setUrgent();

        dataMap.getDataMap().putBoolean(CLOCK_STATE,bClockIn);
        dataMap.getDataMap().putBoolean(CLOCK_CHANGED,bClockChanged);
        dataMap.getDataMap().putLong(CLOCK_TIME,lTime);

        PutDataRequest request = dataMap.asPutDataRequest();
        Wearable.getDataClient(context).putDataItem(request);

        Log.d(TAG,"DataItem sent to wearable");
    }

}
