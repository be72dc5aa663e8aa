/*
 * Changes a record's clock-in or clock-out through the list's context menu and the time picker,
 * and deletes a record after a confirmation dialog. Records are inserted with
 * ClockHelper.addDbRecord before the main screen starts. The picker's reply is handed to the main
 * activity either by returnResult() or by receiveResult(). The stored row is then read from the
 * table.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Edit a record's times, delete a record. */
@RunWith(RobolectricTestRunner.class)
public class RecordEditTest {

    @Test
    public void editClockOutRewritesTheRecord() {
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 6, 0), at(0, 8, 30), true);
        MainActivity main = launchMain().get();
        // Context menu entry 1 on row 0 asks the picker for the clock-out (iType 3). The request
        // carries the current end as lInitialTime and the start as lTimeLimit, the bound the
        // picker checks against.
        pickFromContextMenu(main, 0, 1);   // Edit clock-out
        ShadowActivity shadow = shadowOf(main);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(3, edit.getIntExtra("iType", -1));
        assertEquals(at(0, 8, 30), edit.getLongExtra("lInitialTime", 0));
        assertEquals(at(0, 6, 0), edit.getLongExtra("lTimeLimit", 0));

        TimeSetActivity set = Robolectric.buildActivity(TimeSetActivity.class, edit).setup().get();
        android.widget.TimePicker time = set.findViewById(R.id.timePicker);
        assertEquals(8, (int) time.getHour());
        // 5:00 lies before the 6:00 clock-in, so the picker refuses it and stays open.
        time.setHour(5);   // before the clock-in: refused
        set.findViewById(R.id.buttonOK).performClick();
        assertFalse(set.isFinishing());
        assertEquals("The clock-out must not be before the clock-in", ShadowToast.getTextOfLatestToast());
        // 9:00 is accepted: 6:00 to 9:00 gives "3:00" and 3.0 hours, which the test checks after
        // the result is returned.
        time.setHour(9);
        time.setMinute(0);
        set.findViewById(R.id.buttonOK).performClick();
        assertTrue(set.isFinishing());

        // This hands the finished picker's result back to the main activity, which rewrites the
        // row and the total.
        returnResult(main, edit, set);
        ContentValues r = records().get(0);
        assertEquals(at(0, 9, 0), (long) r.getAsLong("iEndTime"));
        assertEquals("3:00", r.getAsString("sHoursWorked"));
        assertEquals(3.0, r.getAsDouble("rHoursWorked"), 1e-9);
        assertEquals("3:00", ((TextView) main.findViewById(R.id.tvTotalHours)).getText().toString());
    }

    @Test
    public void editClockInMovesTheRecordsDay() {
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 6, 0), at(0, 8, 30), false);
        MainActivity main = launchMain().get();
        pickFromContextMenu(main, 0, 0);   // Edit clock-in
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, edit.getIntExtra("iType", -1));
        // Moving the start to 22:00 yesterday, with the end still at 8:30 today, gives 10.5 h,
        // which is shown as "10:30".
        long newStart = at(-1, 22, 0);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("lTimeSet", newStart).putExtra("iRecordId", edit.getIntExtra("iRecordId", 0)));
        ContentValues r = records().get(0);
        assertEquals(newStart, (long) r.getAsLong("iStartTime"));
        assertEquals("10:30", r.getAsString("sHoursWorked"));
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(newStart);
        // iDayOfYear must follow the new start, so the record moves to yesterday's day.
        assertEquals(cal.get(java.util.Calendar.DAY_OF_YEAR), (int) r.getAsInteger("iDayOfYear"));
    }

    @Test
    public void deleteAsksAndRemovesOnYes() {
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 6, 0), at(0, 8, 30), true);
        MainActivity main = launchMain().get();
        pickFromContextMenu(main, 0, 2);   // Delete
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Answering no must leave the record in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, records().size());

        pickFromContextMenu(main, 0, 2);
        // Answering yes removes the row. The table and the list are read after settle().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, records().size());
        assertEquals(0, ((android.widget.ListView) main.findViewById(R.id.listClockRecords)).getCount());
    }
}
