/*
 * Drives the main screen under Robolectric and checks what each user action leaves in the shared
 * preferences, in the records table and on the views. Each test starts the main activity through
 * the shared helpers, then clicks buttons or picks spinner entries. Where results are read from
 * the table or the list, it calls settle() first. Clocking in stores ClockIn and StartTime, and
 * clocking out stores EndTime and one row. The "at…" path goes through the time picker screen. Its
 * reply is fed back with receiveResult, so no real activity switch takes place.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensClockedOutWithEmptyList() {
        // With nothing stored, the screen must open clocked out, with zero in both hour fields,
        // the this-week period selected and an empty list.
        MainActivity main = launchMain().get();
        assertEquals("Clock in", text(main, R.id.buttonClock));
        assertEquals("Clock in at…", text(main, R.id.buttonClockAt));
        assertEquals("0:00", text(main, R.id.tvHours));
        assertEquals("0:00", text(main, R.id.tvTotalHours));
        assertEquals("This week", ((Spinner) main.findViewById(R.id.spinnerSelectView)).getSelectedItem());
        assertEquals(0, ((ListView) main.findViewById(R.id.listClockRecords)).getCount());
    }

    @Test
    public void clockButtonTwiceWritesOneRecord() {
        MainActivity main = launchMain().get();
        // The first click clocks in. It flips ClockIn to true and stores StartTime.
        main.findViewById(R.id.buttonClock).performClick();
        assertTrue(prefs().getBoolean("ClockIn", false));
        assertEquals("Clock out", text(main, R.id.buttonClock));
        long start = prefs().getLong("StartTime", 0);
        // The 60000 ms tolerance lets the stored start differ from nowCut() by up to one minute,
        // for example when the click and the check fall on either side of a minute's end.
        assertEquals(nowCut(), start, 60000);

        // The second click clocks out. The table and list are read only after settle().
        main.findViewById(R.id.buttonClock).performClick();
        settle();
        assertFalse(prefs().getBoolean("ClockIn", true));
        assertEquals("Clock in", text(main, R.id.buttonClock));
        List<ContentValues> rows = records();
        assertEquals(1, rows.size());
        ContentValues r = rows.get(0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        assertEquals("0", r.getAsString("iType"));
        long minutes = (prefs().getLong("EndTime", 0) - start) / 60000;   // 0, or 1 across a minute's end
        // The expected text is minutes as h:mm: 0 minutes gives "0:00", and 61 would give "1:01".
        assertEquals(String.format("%d:%02d", minutes / 60, minutes % 60), r.getAsString("sHoursWorked"));
        assertEquals(cal.get(Calendar.DAY_OF_YEAR), (int) r.getAsInteger("iDayOfYear"));
        assertEquals(cal.get(Calendar.YEAR), (int) r.getAsInteger("iYear"));
        // Calendar.MONTH counts from 0, while the record stores 1–12, so January is checked
        // against 1.
        assertEquals(cal.get(Calendar.MONTH) + 1, (int) r.getAsInteger("iMonth"));
        assertEquals(1, ((ListView) main.findViewById(R.id.listClockRecords)).getCount());
    }

    @Test
    public void clockAtChosenTimeThenClockOut() {
        // With splitting off, a start 90 minutes back still yields one row when it falls on the
        // previous day.
        prefs().edit().putString("splitAtMidnight", "false").commit();
        MainActivity main = launchMain().get();
        main.findViewById(R.id.buttonClockAt).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The click must have started the picker for a result, asking for a clock-in (iType 0).
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TimeSetActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(0, picker.getIntExtra("iType", -1));

        // 90 × 60000 ms is 1.5 h, so rHoursWorked must come out near 1.5. The 0.02 h tolerance
        // allows about 1.2 minutes.
        long start = nowCut() - 90 * 60000;
        // This delivers the picker's answer to the main activity as if the picker had returned
        // lTimeSet.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("lTimeSet", start));
        assertEquals(start, prefs().getLong("StartTime", 0));
        assertEquals("Clock out at…", text(main, R.id.buttonClockAt));
        assertTrue(text(main, R.id.tvInTime).startsWith("since "));

        main.findViewById(R.id.buttonClock).performClick();
        settle();
        List<ContentValues> rows = records();
        assertEquals(1, rows.size());
        assertEquals(1.5, rows.get(0).getAsDouble("rHoursWorked"), 0.02);
        assertEquals(start, (long) rows.get(0).getAsLong("iStartTime"));
    }

    @Test
    public void clockInInTheFutureIsRefused() {
        // The picker is built directly with iType 0, the same extra the main screen sends for a
        // clock-in.
        Intent intent = new Intent(app(), TimeSetActivity.class).putExtra("iType", 0);
        TimeSetActivity set = org.robolectric.Robolectric.buildActivity(TimeSetActivity.class, intent).setup().get();
        Calendar today = Calendar.getInstance();   // the host's own clock starts the picker in 1970
        ((android.widget.DatePicker) set.findViewById(R.id.datePicker)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = set.findViewById(R.id.timePicker);
        // 23:59 today lies ahead of the current time, so OK must be refused: the activity keeps
        // running and a toast explains why.
        time.setHour(23);
        time.setMinute(59);
        set.findViewById(R.id.buttonOK).performClick();
        assertFalse(set.isFinishing());
        assertEquals("A clock-in cannot lie in the future", ShadowToast.getTextOfLatestToast());

        // 00:00 today has already passed, so OK now finishes with RESULT_OK. lTimeSet must equal
        // at(0, 0, 0).
        time.setHour(0);
        time.setMinute(0);
        set.findViewById(R.id.buttonOK).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals(at(0, 0, 0), shadowOf(set).getResultIntent().getLongExtra("lTimeSet", 0));
    }

    @Test
    public void periodSpinnerShowsMatchingRecordsAndTotal() {
        // One record lies on today, from 6:00 to 8:30. The next one lies 40 days back, so only the
        // all-records view can show both.
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 6, 0), at(0, 8, 30), true);
        ClockHelper.addDbRecord(app().getContentResolver(), at(-40, 8, 0), at(-40, 10, 0), true);
        MainActivity main = launchMain().get();
        Spinner spinner = main.findViewById(R.id.spinnerSelectView);
        ListView list = main.findViewById(R.id.listClockRecords);

        spinner.setSelection(0);   // today
        settle();
        assertEquals(1, list.getCount());
        // Passing a null convertView makes the adapter build a fresh row, whose text fields can
        // then be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("6:00 - 8:30", ((TextView) row.findViewById(R.id.textTime)).getText().toString());
        assertEquals("2:30", ((TextView) row.findViewById(R.id.textTotal)).getText().toString());
        // The total of 2:30 shows that only today's record is summed.
        assertEquals("2:30", text(main, R.id.tvTotalHours));

        spinner.setSelection(7);   // all records
        settle();
        assertEquals(2, list.getCount());
        // For the all-records view the total field is hidden rather than showing a sum.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvTotalHours).getVisibility());
    }
}
