/*
 * Drives the absence and overtime screens under Robolectric the way a user would. Each test opens
 * a screen from the main menu, from the record list's context menu or from a direct intent, fills
 * its fields and presses OK. When MainActivity started the screen for a result, returnResult hands
 * that result back before the stored rows are read with records(). Assertions check the intent
 * extra that selects the screen's mode and the column values written through the records provider.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Absences and overtime, added from the menu and edited from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class AbsenceOvertimeTest {

    /**
     * Builds the activity with the given intent and runs its whole setup, so its views exist and
     * can be looked up right away.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * DatePicker months are zero-based like Calendar's, so Calendar.MONTH is passed on unchanged.
     */
    private static void setDate(Activity a, Calendar day) {
        ((DatePicker) a.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns noon of 10 March 2025; the seconds and milliseconds of the current time stay in
     * place, which does not move the day.
     */
    private static Calendar monday() {
        Calendar cal = Calendar.getInstance();
        cal.set(2025, Calendar.MARCH, 10, 12, 0);   // a Monday
        return cal;
    }

    @Test
    public void absenceOverSeveralDaysFromTheMenu() {
        MainActivity main = launchMain().get();
        // The absence menu item starts AbsenceActivity for a result with extra 4, while the edit
        // path in editAbsenceUpdatesThatRecord uses 5.
        shadowOf(main).clickMenuItem(R.id.itemAbsence);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(4, started.getIntExtra("iType", -1));
        AbsenceActivity absence = open(AbsenceActivity.class, started);

        setDate(absence, monday());
        Spinner days = absence.findViewById(R.id.spinnerDays);
        // From a Monday the spinner offers 1 to 5 days, so selection index 2 means three days,
        // Monday to Wednesday.
        assertEquals(5, days.getCount());   // Monday: 1 to 5 days, up to Friday
        days.setSelection(2);
        ((Spinner) absence.findViewById(R.id.spinnerReason)).setSelection(1);
        type(absence, R.id.editHours, "4:30");
        type(absence, R.id.editRemarks, "flu");
        absence.findViewById(R.id.buttonOK).performClick();
        assertTrue(absence.isFinishing());
        // Hands the screen's result to MainActivity and lets its background work settle before the
        // rows are read.
        returnResult(main, started, absence);

        List<ContentValues> rows = records();
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            ContentValues r = rows.get(i);
            assertEquals("1", r.getAsString("iType"));
            assertEquals("Illness", r.getAsString("sListboxText"));
            assertEquals("4:30", r.getAsString("sHoursWorked"));
            // "4:30" is stored both as text and as the decimal 4.5, that is 4 hours plus 30/60.
            assertEquals(4.5, r.getAsDouble("rHoursWorked"), 1e-9);
            assertEquals("flu", r.getAsString("sRemarks"));
            // 10 March 2025 is day 69 (31 + 28 + 10), so the three rows in start order fall on
            // days 69, 70 and 71, one per day.
            assertEquals(69 + i, (int) r.getAsInteger("iDayOfYear"));
        }
    }

    @Test
    public void absenceDayRangeEndsOnFriday() {
        // Opened directly with the menu's extra 4, without going through MainActivity.
        AbsenceActivity absence = open(AbsenceActivity.class, new Intent(app(), AbsenceActivity.class).putExtra("iType", 4));
        Spinner days = absence.findViewById(R.id.spinnerDays);
        Calendar day = monday();
        day.add(Calendar.DAY_OF_YEAR, 3);   // Thursday
        setDate(absence, day);
        // A Thursday leaves two choices, Thursday alone or through Friday; on a Friday one entry
        // remains and the spinner is disabled.
        assertEquals(2, days.getCount());
        assertTrue(days.isEnabled());
        day.add(Calendar.DAY_OF_YEAR, 1);   // Friday
        setDate(absence, day);
        assertEquals(1, days.getCount());
        assertFalse(days.isEnabled());
        // A Sunday also yields a single entry; here only the count and the weekday label are
        // checked.
        day.add(Calendar.DAY_OF_YEAR, 2);   // Sunday
        setDate(absence, day);
        assertEquals(1, days.getCount());
        assertEquals("Sunday", ((TextView) absence.findViewById(R.id.tvWeekday)).getText().toString());
    }

    /** Turning the device recreates the screen: the picked date keeps its weekday and days list. */
    @Test
    public void pickedDateSurvivesRecreation() {
        ActivityController<AbsenceActivity> controller = Robolectric.buildActivity(AbsenceActivity.class,
                new Intent(app(), AbsenceActivity.class).putExtra("iType", 4)).setup();
        // The loop steps forward at least one day until DAY_OF_WEEK is MONDAY (2) or TUESDAY (3)
        // and differs from today's weekday, so a screen that fell back to today's date after
        // recreation would show another weekday; on a Monday it stops on the next day, a Tuesday.
        Calendar day = Calendar.getInstance();   // a Monday or Tuesday ahead, not today's weekday
        int today = day.get(Calendar.DAY_OF_WEEK);
        do {
            day.add(Calendar.DAY_OF_YEAR, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == today || day.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY
                || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        setDate(controller.get(), day);
        Spinner days = controller.get().findViewById(R.id.spinnerDays);
        // A Monday gives five entries and a Tuesday four; picking the last one makes a lost
        // selection visible after recreation.
        int count = days.getCount();
        days.setSelection(count - 1);

        // recreate() destroys the activity and rebuilds it from its saved instance state, as
        // turning the device does.
        AbsenceActivity turned = controller.recreate().get();
        assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                ((TextView) turned.findViewById(R.id.tvWeekday)).getText().toString());
        days = turned.findViewById(R.id.spinnerDays);
        assertEquals(count, days.getCount());
        assertEquals(count - 1, days.getSelectedItemPosition());
    }

    @Test
    public void absenceWithBadHoursShowsTheErrorAndWritesNothing() {
        AbsenceActivity absence = open(AbsenceActivity.class, new Intent(app(), AbsenceActivity.class).putExtra("iType", 4));
        // "24:00" is refused: the OK click leaves the screen open, shows an "Invalid time" dialog
        // and inserts no row.
        type(absence, R.id.editHours, "24:00");
        absence.findViewById(R.id.buttonOK).performClick();
        assertFalse(absence.isFinishing());
        assertEquals("Invalid time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, records().size());
    }

    @Test
    public void editAbsenceUpdatesThatRecord() {
        AbsenceActivity add = open(AbsenceActivity.class, new Intent(app(), AbsenceActivity.class).putExtra("iType", 4));
        // This screen is not started for a result, yet the row can be read from the provider right
        // after OK.
        setDate(add, Calendar.getInstance());
        type(add, R.id.editHours, "8");
        add.findViewById(R.id.buttonOK).performClick();
        // A whole hour typed as "8" is stored as "8:00".
        assertEquals("8:00", records().get(0).getAsString("sHoursWorked"));

        MainActivity main = launchMain().get();
        // Row 0 is the only record; context menu item 0 opens the edit screen with extra 5 and the
        // record's hours already filled in.
        pickFromContextMenu(main, 0, 0);   // Edit absence
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(5, started.getIntExtra("iType", -1));
        AbsenceActivity edit = open(AbsenceActivity.class, started);
        assertEquals("8:00", ((EditText) edit.findViewById(R.id.editHours)).getText().toString());
        type(edit, R.id.editHours, "2:15");
        ((Spinner) edit.findViewById(R.id.spinnerReason)).setSelection(0);
        edit.findViewById(R.id.buttonOK).performClick();
        returnResult(main, started, edit);

        List<ContentValues> rows = records();
        assertEquals(1, rows.size());
        assertEquals("2:15", rows.get(0).getAsString("sHoursWorked"));
        assertEquals("Vacation", rows.get(0).getAsString("sListboxText"));
    }

    @Test
    public void overtimeIsAddedEditedAndNotSummed() {
        MainActivity main = launchMain().get();
        ((Spinner) main.findViewById(R.id.spinnerSelectView)).setSelection(0);   // today
        // Lets the list's background load deliver the changed view before the menu is used.
        settle();
        shadowOf(main).clickMenuItem(R.id.itemOvertime);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The overtime menu item starts OvertimeActivity with extra 6; the edit path below uses 7.
        assertEquals(6, started.getIntExtra("iType", -1));
        OvertimeActivity overtime = open(OvertimeActivity.class, started);
        setDate(overtime, Calendar.getInstance());
        type(overtime, R.id.editHours, "8");
        overtime.findViewById(R.id.buttonOK).performClick();
        returnResult(main, started, overtime);

        ContentValues r = records().get(0);
        // Overtime is saved with type "2", unlike the absence type "1" checked above.
        assertEquals("2", r.getAsString("iType"));
        assertEquals("8:00", r.getAsString("sHoursWorked"));
        assertEquals(8.0, r.getAsDouble("rHoursWorked"), 1e-9);
        // The overtime row is listed for today but adds nothing to the total, which stays "0:00"
        // despite its 8 hours.
        assertEquals(1, ((android.widget.ListView) main.findViewById(R.id.listClockRecords)).getCount());
        assertEquals("0:00", ((TextView) main.findViewById(R.id.tvTotalHours)).getText().toString());

        pickFromContextMenu(main, 0, 0);   // Edit overtime
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(7, started.getIntExtra("iType", -1));
        OvertimeActivity edit = open(OvertimeActivity.class, started);
        // "9:99" has 99 minutes and brings the same "Invalid time" dialog; the screen stays open
        // so the field can be corrected.
        type(edit, R.id.editHours, "9:99");
        edit.findViewById(R.id.buttonOK).performClick();
        assertFalse(edit.isFinishing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid time", shadowOf(error).getTitle().toString());
        type(edit, R.id.editHours, "1:45");
        edit.findViewById(R.id.buttonOK).performClick();
        returnResult(main, started, edit);
        // The corrected value updates the existing row, so there is still a single record.
        assertEquals(1, records().size());
        assertEquals("1:45", records().get(0).getAsString("sHoursWorked"));
    }
}
