/*
 * Routes the app's broadcasts: boot completion re-creates alarms, autoreport requests go to
 * AutoreportService as queued work, and widget presses and the auto-lunch alarm both toggle the
 * clock. At boot it reads the TimeClock preferences to either cancel or schedule the daily report
 * alarm, and it re-arms a pending auto-lunch alarm stored by ClockHelper. The auto-lunch
 * PendingIntent uses the same action and request code 3 as ClockHelper, so each side replaces or
 * cancels the other's alarm.
 */
package ch.rzi.timeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Responds to system wide broadcasts
 */

public class BcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED: BootCompleted(context); break;

                case "ch.rzi.timeclock.autoreport":
                    // The intent is re-targeted at the service class before enqueueing and keeps
                    // its autoreport action.
                    intent.setClass(context, AutoreportService.class);
                    AutoreportService.enqueueWork(context, intent);
                    break;

                case "ch.rzi.timeclock.widgetbutton":
                    Log.d(TAG,"Widgetbutton Intent received");
                    // Widget presses pass false and the auto-lunch alarm passes true; the flag
                    // decides whether ClockHelper plans a follow-up lunch alarm.
                    toggleState(context, false);
                    break;

                case "ch.rzi.timeclock.autolunch":
                    Log.d(TAG,"AutoLunch Intent received");
                    toggleState(context, true);
                    break;

                default:
                    Log.d(TAG,"Unknown Intent received");
                    break;
            }
        }
    }

    /**
     * Alarms are cleared by a reboot, so this re-creates them from the stored settings.
     */
    private void BootCompleted(Context context) {
        Log.d(TAG,"BootCompleted event received");
        SharedPreferences pref = context.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
        PendingIntent pi;

        // AutoReport
        String autoReport = pref.getString("Autoreport", "OFF");
        Log.d(TAG,"Autoreport is set to " + autoReport);
        Intent i = new Intent(context, BcastReceiver.class);
        i.setAction("ch.rzi.timeclock.autoreport");
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this action and request code 0
        // before building a new one. AlarmManager.cancel still removes the old alarm because
        // alarms are matched by the intent, not by the PendingIntent object.
        pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (autoReport.equals("OFF")) {
            if (am != null) {
                // Cancel any pending Alarms
                am.cancel(pi);
            }
            // Cancel the PendingIntent itself
            pi.cancel();
        } else {
            // Any value other than OFF and the three DAILY settings falls back to 1:00.
            int iExecuteHour = 1;
            if (autoReport.equals("DAILY20"))
                iExecuteHour = 20;
            if (autoReport.equals("DAILY18"))
                iExecuteHour = 18;
            if (autoReport.equals("DAILY13"))
                iExecuteHour = 13;

            Calendar cal = Calendar.getInstance();
            // If the run hour has already been reached today, the first run moves to tomorrow: at
            // 21:30 with DAILY20 the alarm starts the next day at 20:00, while at 19:00 it starts
            // today.
            if (cal.get(Calendar.HOUR_OF_DAY) >= iExecuteHour)
                cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, iExecuteHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            if (am != null) {
                am.cancel(pi);
                // An inexact daily repeat lets the system batch the wake-up, so the report may run
                // somewhat after the set hour.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            }

            Log.d(TAG,"Setting Alarm for daily Report to " + iExecuteHour + ":00");
        }

        // ClockHelper stores 0 when no lunch alarm is planned, and -1 means the key was never
        // written; only positive times are re-armed. A time already past makes the alarm fire
        // right away.
        long dt = pref.getLong("autoLunchPendingAt",-1);
        if (dt > 0 && am != null) {
            i = new Intent(context, BcastReceiver.class);
            i.setAction("ch.rzi.timeclock.autolunch");
            pi = PendingIntent.getBroadcast(context, 3, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12, exact alarms need the user's permission; without it an inexact
                // alarm is set instead.
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dt, pi);
                    Log.d(TAG, "Setting exact Alarm for AutoLunch");
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dt, pi);
                    Log.e(TAG, "Setting inexact Alarm for AutoLunch");
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dt, pi);
                Log.d(TAG, "Setting exact Alarm for AutoLunch");
            }
        }
    }

    /**
     * When MainActivity is running, the toggle is handed to it through the two extras; otherwise
     * ClockHelper toggles directly, with vibration on.
     */
    private void toggleState(Context context, boolean bAutoLunch) {
        if (MainActivity.bIsActive) {
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("autoLunch", bAutoLunch);
            // MainActivity toggles a widget press only when buttonClicked is set.
            i.putExtra("buttonClicked", !bAutoLunch);
            context.startActivity(i);
        } else {
            ClockHelper ch = new ClockHelper(context);
            ch.toggleState(true, bAutoLunch);
        }
    }
}
