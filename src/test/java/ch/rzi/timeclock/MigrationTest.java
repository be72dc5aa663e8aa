/*
 * Checks the one-time conversions the main activity runs at startup. Old weekly hours become
 * per-day targets. Stored record times are cut to whole minutes, and their hour fields are
 * rebuilt. Each test sets preferences or rows before the activity starts and reads them back
 * afterwards.
 */
package ch.rzi.timeclock;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;

/** The one-time migrations when the main screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Builds a raw row for a direct insert, bypassing ClockHelper, so the times and the hour text
     * can be inconsistent in the way the migration expects to find them.
     */
    private static ContentValues record(int type, long start, long end, String hours) {
        ContentValues v = new ContentValues();
        v.put("iType", type);
        v.put("iStartTime", start);
        v.put("iEndTime", end);
        v.put("sHoursWorked", hours);
        return v;
    }

    @Test
    public void weeklyHoursBecomeDailyTargets() {
        // 42 hours at 100 % over five weekdays gives 8.4 h, that is 8:24 for each of Monday to
        // Friday and 0:00 for Sunday. Both old keys must be removed afterwards.
        prefs().edit().putString("WeeklyHours", "42").putString("LevelOfEmployment", "100").commit();
        launchMain();
        assertEquals("8:24", prefs().getString("targetMonday", ""));
        assertEquals("8:24", prefs().getString("targetFriday", ""));
        assertEquals("0:00", prefs().getString("targetSunday", ""));
        assertFalse(prefs().contains("WeeklyHours"));
        assertFalse(prefs().contains("LevelOfEmployment"));
    }

    @Test
    public void storedHoursAreRecalculatedOnce() throws InterruptedException {
        long start = at(-3, 8, 0);
        // The stray seconds are dropped, not rounded: start + 30.5 s becomes start, and start + 2
        // h + 10.999 s becomes start + 2 h. That makes "2:00" and 2.0 hours.
        app().getContentResolver().insert(RECORDS, record(0, start + 30500, start + 7200000 + 10999, "2:00:10"));
        // A type 1 row with start equal to end must keep its "4:00" text and its start time
        // untouched.
        app().getContentResolver().insert(RECORDS, record(1, start + 30500, start + 30500, "4:00"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(prefs().getBoolean("DBValuesCorrected", false));
        List<ContentValues> rows = records();
        // Polls up to 100 times at 50 ms, that is 5 s, because the rewritten row can appear after
        // setup() returns.
        for (int i = 0; i < 100 && !"2:00".equals(rows.get(0).getAsString("sHoursWorked")); i++) {
            Thread.sleep(50);
            rows = records();
        }
        assertEquals(start, (long) rows.get(0).getAsLong("iStartTime"));
        assertEquals(start + 7200000, (long) rows.get(0).getAsLong("iEndTime"));
        assertEquals("2:00", rows.get(0).getAsString("sHoursWorked"));
        assertEquals(2.0, rows.get(0).getAsDouble("rHoursWorked"), 1e-9);
        assertEquals("4:00", rows.get(1).getAsString("sHoursWorked"));
        assertEquals(start + 30500, (long) rows.get(1).getAsLong("iStartTime"));
    }
}
