package ch.rzi.timeclock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's context, its stored state and its records. */
final class AppHelper {
    static final Uri RECORDS = Uri.parse("content://ch.rzi.timeclock.DbProvider/timerecords");

    private AppHelper() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the background work (loaders, tasks) has posted its results. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity as the launcher does; the one-time recalculation is marked done. */
    static ActivityController<MainActivity> launchMain() {
        prefs().edit().putBoolean("DBValuesCorrected", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Long-presses row `position` of the record list and picks item `item` of its context menu. */
    static void pickFromContextMenu(MainActivity main, int position, int item) {
        ListView list = main.findViewById(R.id.listClockRecords);
        list.getChildAt(position).performLongClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /** Hands the result of the finished `screen` back to `caller`, as the system does. */
    static void returnResult(Activity caller, Intent started, Activity screen) {
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** The text of the TextView `id` within `view`. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A time today (or days away) at hour:minute, cut to the minute. */
    static long at(int daysFromToday, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, daysFromToday);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** A fixed time, to the minute. */
    static long time(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    static long nowCut() {
        return System.currentTimeMillis() / 60000 * 60000;
    }

    /** All records, oldest first, each as its column values. */
    static List<ContentValues> records() {
        List<ContentValues> list = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(RECORDS, null, null, null, "iStartTime ASC, _id ASC")) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    v.put(c.getColumnName(i), c.getString(i));
                }
                list.add(v);
            }
        }
        return list;
    }
}
