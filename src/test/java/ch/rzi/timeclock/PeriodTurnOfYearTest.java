package ch.rzi.timeclock;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;

/**
 * The period filter around the turn of the year. Surefire runs this class twice under
 * libfaketime: on Saturday 2 January 2027 and on Tuesday 29 December 2026, both in week 1
 * (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodTurnOfYearTest {

    private static void work(int year, int month, int day, int hours) {
        ClockHelper.addDbRecord(app().getContentResolver(), time(year, month, day, 8, 0), time(year, month, day, 8 + hours, 0), true);
    }

    /** Selects `period` on the main screen; returns the list's count and the total shown. */
    private static String show(MainActivity main, int period) {
        ((Spinner) main.findViewById(R.id.spinnerSelectView)).setSelection(period);
        settle();
        return ((ListView) main.findViewById(R.id.listClockRecords)).getCount() + " "
                + ((TextView) main.findViewById(R.id.tvTotalHours)).getText();
    }

    @Test
    public void weekOneAndLastMonthAcrossTheYear() {
        Calendar today = Calendar.getInstance();
        assertEquals(1, today.get(Calendar.WEEK_OF_YEAR));
        work(2026, Calendar.JANUARY, 2, 1);     // week 1 of 2026
        work(2026, Calendar.NOVEMBER, 15, 2);
        work(2026, Calendar.DECEMBER, 20, 3);   // week 52
        work(2026, Calendar.DECEMBER, 28, 4);   // week 1 of 2027, still in 2026
        work(2027, Calendar.JANUARY, 1, 5);     // week 1 of 2027
        MainActivity main = launchMain().get();

        if (today.get(Calendar.MONTH) == Calendar.JANUARY) {
            assertEquals("2 9:00", show(main, 2));   // this week: 28 Dec and 1 Jan
            assertEquals("1 3:00", show(main, 3));   // last week: week 52 of 2026
            assertEquals("2 7:00", show(main, 5));   // last month: December 2026
            assertEquals("1 5:00", show(main, 4));   // this month
        } else {
            assertEquals(Calendar.DECEMBER, today.get(Calendar.MONTH));
            assertEquals("1 4:00", show(main, 2));   // this week: only its December days
            assertEquals("1 3:00", show(main, 3));   // last week: week 52 of this year
            assertEquals("1 2:00", show(main, 5));   // last month: November
        }
    }
}
