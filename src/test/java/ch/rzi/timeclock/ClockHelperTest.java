/*
 * Checks ClockHelper.addDbRecord on a period from 22:30 on 10 March 2025 to 1:15 the next day.
 * With the split flag set it writes one row per calendar day; without it, one row covers the whole
 * span.
 */
package ch.rzi.timeclock;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClockHelperTest {

    @Test
    public void periodOverMidnightIsSplitWhenSet() {
        // The first part ends at midnight, 22:30 to 0:00, which is 1:30 on day 69; the second runs
        // 0:00 to 1:15, which is 1.25 hours on day 70.
        ClockHelper.addDbRecord(app().getContentResolver(), time(2025, Calendar.MARCH, 10, 22, 30), time(2025, Calendar.MARCH, 11, 1, 15), true);
        List<ContentValues> rows = records();
        assertEquals(2, rows.size());
        assertEquals("22:30 - 0:00", rows.get(0).getAsString("sListboxText"));
        assertEquals("1:30", rows.get(0).getAsString("sHoursWorked"));
        assertEquals(69, (int) rows.get(0).getAsInteger("iDayOfYear"));
        assertEquals(time(2025, Calendar.MARCH, 11, 0, 0), (long) rows.get(0).getAsLong("iEndTime"));
        assertEquals("0:00 - 1:15", rows.get(1).getAsString("sListboxText"));
        assertEquals("1:15", rows.get(1).getAsString("sHoursWorked"));
        assertEquals(70, (int) rows.get(1).getAsInteger("iDayOfYear"));
        assertEquals(1.25, rows.get(1).getAsDouble("rHoursWorked"), 1e-9);
    }

    @Test
    public void periodOverMidnightStaysWholeWhenNotSet() {
        // Unsplit, the row counts all 2:45 (1:30 + 1:15) and takes the start's day, 69.
        ClockHelper.addDbRecord(app().getContentResolver(), time(2025, Calendar.MARCH, 10, 22, 30), time(2025, Calendar.MARCH, 11, 1, 15), false);
        List<ContentValues> rows = records();
        assertEquals(1, rows.size());
        assertEquals("2:45", rows.get(0).getAsString("sHoursWorked"));
        assertEquals(69, (int) rows.get(0).getAsInteger("iDayOfYear"));
    }
}
