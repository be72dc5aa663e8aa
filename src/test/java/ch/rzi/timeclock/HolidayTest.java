/*
 * Checks the holiday list and its edit screen, the day-of-year calculation for fixed and
 * Easter-based holidays, and the upgrade of holiday lists stored in the "Holiday" preferences.
 * Entries are numbered 1 to 32 in Holiday and in the two-digit preference keys, while list
 * positions start at 0. Migration tests store an older, shorter list and check the names and
 * enabled flags that a new Holiday object produces and persists.
 */
package ch.rzi.timeclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The holiday list, its edit screen, the holiday dates and the migration of stored lists. */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest {

    private static SharedPreferences holidays() {
        return app().getSharedPreferences("Holiday", Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsAllHolidaysAndAnEditIsStored() {
        MainActivity main = launchMain().get();
        shadowOf(main).clickMenuItem(R.id.itemHoliday);
        Intent started = shadowOf(main).getNextStartedActivity();
        HolidayActivity list = Robolectric.buildActivity(HolidayActivity.class, started).setup().get();
        settle();
        ListView view = list.findViewById(R.id.listHoliday);
        // The list shows all 32 holidays; the first row is New Year's Day, enabled, with its date
        // this year and next year.
        assertEquals(32, view.getCount());
        View first = view.getAdapter().getView(0, null, view);
        assertEquals("New Year's Day", ((CheckBox) first.findViewById(R.id.checkHolidayEnabled)).getText().toString());
        assertTrue(((CheckBox) first.findViewById(R.id.checkHolidayEnabled)).isChecked());
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        String dates = ((TextView) first.findViewById(R.id.textDate)).getText().toString();
        // The dates read "1. Jan <year> / … 1. Jan <year+1>", where any text may precede each day.
        assertTrue(dates, dates.matches(".*1\\. Jan " + year + " / .*1\\. Jan " + (year + 1)));

        // List position 3 is passed on as iPos 3 and saved under the keys ending in "04".
        view.performItemClick(view.getChildAt(3), 3, 3);   // Fat Thursday, off by default
        Intent change = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(3, change.getIntExtra("iPos", -1));
        HolidayChangeActivity edit = Robolectric.buildActivity(HolidayChangeActivity.class, change).setup().get();
        assertFalse(((Switch) edit.findViewById(R.id.switchActiv)).isChecked());
        ((Switch) edit.findViewById(R.id.switchActiv)).setChecked(true);
        ((RadioButton) edit.findViewById(R.id.halfdayRadioButton)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editText)).setText("Carnival");
        // OK stores enabled, half day and the new name; after returnResult the list's adapter
        // already shows "Carnival" and "half day".
        edit.findViewById(R.id.buttonOK).performClick();
        returnResult(list, change, edit);

        assertTrue(holidays().getBoolean("enabled04", false));
        assertFalse(holidays().getBoolean("allday04", true));
        assertEquals("Carnival", holidays().getString("description04", ""));
        View row = view.getAdapter().getView(3, null, view);
        assertEquals("Carnival", ((CheckBox) row.findViewById(R.id.checkHolidayEnabled)).getText().toString());
        assertEquals("half day", ((TextView) row.findViewById(R.id.textAllDay)).getText().toString());
    }

    @Test
    public void holidayDates() {
        Holiday holiday = new Holiday(app());
        // Index 1 is 1 January and index 32 the last day of the year, 365 in 2025 and 366 in the
        // leap year 2024.
        assertEquals(1, holiday.getDayOfYear(1, 2025));                  // New Year
        assertEquals(365, holiday.getDayOfYear(32, 2025));               // New Year's Eve
        assertEquals(366, holiday.getDayOfYear(32, 2024));
        // In 2025 Easter is 20 April, day 110: index 4 is Easter − 52 = 58, Good Friday is Easter
        // − 2 = 108, Ascension Easter + 39 = 149 and Whit Monday Easter + 50 = 160; in 2024 Easter
        // is day 91, so Good Friday is 89.
        assertEquals(58, holiday.getDayOfYear(4, 2025));                 // Easter - 52, a Thursday
        assertEquals(108, holiday.getDayOfYear(9, 2025));                // Good Friday
        assertEquals(89, holiday.getDayOfYear(9, 2024));
        assertEquals(149, holiday.getDayOfYear(14, 2025));               // Ascension
        assertEquals(160, holiday.getDayOfYear(16, 2025));               // Whit Monday
        // The three years give Wednesday 19 November 2025 (304 + 19 = 323), 20 November 2024 (305
        // + 20 = 325 in the leap year) and 18 November 2026 (304 + 18 = 322).
        assertEquals(323, holiday.getDayOfYear(27, 2025));               // Bettag: Wednesday 19 Nov
        assertEquals(325, holiday.getDayOfYear(27, 2024));
        assertEquals(322, holiday.getDayOfYear(27, 2026));
        // An index past 32 yields the text "Unknown".
        assertEquals("Unknown", holiday.getDate(33, 2025));
    }

    /** Stores an old list of n holidays named old1 … oldn, each enabled when its number is even. */
    private static void storeOldList(int n) {
        // The keys follow the same two-digit pattern, from 01, that the edit test above reads
        // back.
        SharedPreferences.Editor e = holidays().edit().putInt("numHolidays", n);
        for (int i = 1; i <= n; i++) {
            e.putBoolean(String.format(Locale.GERMAN, "enabled%02d", i), i % 2 == 0);
            e.putBoolean(String.format(Locale.GERMAN, "allday%02d", i), true);
            e.putString(String.format(Locale.GERMAN, "description%02d", i), "old" + i);
        }
        e.commit();
    }

    private static void assertMigrated(Holiday h, String... namesFrom1) {
        // Both the Holiday object and the stored count must read 32; a null name skips the check
        // at that position.
        assertEquals(32, h.iNumHolidays);
        assertEquals(32, holidays().getInt("numHolidays", 0));
        for (int i = 0; i < namesFrom1.length; i++) {
            if (namesFrom1[i] != null) {
                assertEquals("holiday " + (i + 1), namesFrom1[i], h.getName(i + 1));
                // A second, new Holiday must return the same names, so the migrated list was
                // written back to the preferences.
                assertEquals(namesFrom1[i], new Holiday(app()).getName(i + 1));
            }
        }
    }

    @Test
    public void storedListsAreMigratedTo32() {
        // From 28 entries, Fat Thursday, Shrove Monday and Women's Day are inserted as 4 to 6 and
        // Swiss National Day as 18, so old 4 moves to 7, old 14 to 17, old 15 to 19 and old 28 to
        // 32.
        storeOldList(28);
        Holiday h = new Holiday(app());
        assertMigrated(h, "old1", "old2", "old3", "Fat Thursday", "Shrove Monday", "Women's Day", "old4", null, null, null,
                null, null, null, null, null, null, "old14", "Swiss National Day", "old15", null,
                null, null, null, null, null, null, null, null, null, null, null, "old28");
        // Enabled flags move with their entries: old 4 and old 28 are even and so enabled, while
        // the inserted Fat Thursday is off.
        assertTrue(h.isEnabled(7));    // old 4
        assertFalse(h.isEnabled(4));
        assertTrue(h.isEnabled(32));   // old 28

        // From 29 entries only the three at 4 to 6 are inserted, so old 15 lands on 18 and old 29
        // on 32.
        storeOldList(29);
        h = new Holiday(app());
        assertMigrated(h, "old1", "old2", "old3", "Fat Thursday", "Shrove Monday", "Women's Day", "old4", null, null, null,
                null, null, null, null, null, null, null, "old15", null, null,
                null, null, null, null, null, null, null, null, null, null, null, "old29");

        // From 31 entries only Women's Day is inserted, at 6: old 5 stays at 5 and old 6 moves to
        // 7 with its enabled flag, while the new entry is off.
        storeOldList(31);
        h = new Holiday(app());
        assertMigrated(h, "old1", null, null, null, "old5", "Women's Day", "old6", null, null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, "old31");
        assertFalse(h.isEnabled(6));
        assertTrue(h.isEnabled(7));    // old 6
    }
}
