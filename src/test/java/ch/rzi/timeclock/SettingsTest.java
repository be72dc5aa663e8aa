/*
 * Opens the settings screen from the main screen's menu and works its preferences as a user would.
 * Tapping a row opens the preference's dialog, then text is typed or a list entry chosen, and the
 * stored value and the shown summary are read back. openFrom() fills the settings controller and
 * fragment, so it has to run before tap(), enter() or choose(). Further tests cover the dark
 * theme, the daily report alarm, the mail-app list, the lunch end written when the screen closes,
 * and the about screen.
 */
package ch.rzi.timeclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keys the settings screen must always contain. useNFC is checked separately, because the test
     * switches the NFC feature on before expecting it.
     */
    private static final String[] KEYS = {"DarkTheme", "Username", "Firstname", "Personalnumber", "Department",
            "Mailaddress", "targetMonday", "targetTuesday", "targetWednesday", "targetThursday", "targetFriday",
            "targetSaturday", "targetSunday", "autoLunch", "startLunch", "durationLunch", "workBeforeLunch",
            "splitAtMidnight", "Autoreport", "ZipReport", "ReportYear", "Mailpackage"};

    /**
     * Set by openFrom(). It is needed later to drive the settings activity's lifecycle to its end.
     */
    private ActivityController<SettingsActivity> settings;
    private SettingsFragment fragment;

    private void openFrom(MainActivity main) {
        // The menu item starts the settings activity for a result. Building it from the captured
        // intent makes it see the same extras.
        shadowOf(main).clickMenuItem(R.id.itemSettings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        settle();
        // The preference fragment sits in the activity's content frame, where it is looked up.
        fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, which opens its dialog. */
    private DialogPreference tap(String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Walks the root adapter's rows and compares keys, then clicks the matching row as a tap
        // would. Rows that are not preferences are skipped.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick((ListView) fragment.getView().findViewById(android.R.id.list), null, i, i);
                settle();
                return (DialogPreference) rows.getItem(i);
            }
        }
        // An unknown key fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    private void enter(String key, String text) {
        // Only works for text preferences. Pressing the positive button commits the typed text
        // through the preference's normal save path.
        EditTextPreference pref = (EditTextPreference) tap(key);
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * entry is the index in the list dialog the tap opens, counted from 0.
     */
    private void choose(String key, int entry) {
        tap(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        settle();
    }

    private static String shown(Preference pref) {
        // A row view is built with no recycled view and no parent, and the value is read from its
        // pref_value field.
        return ((TextView) pref.getView(null, null).findViewById(R.id.pref_value)).getText().toString();
    }

    @Test
    public void everyPreferenceIsShownWithItsValue() {
        // With NFC reported present, the screen also offers useNFC.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        openFrom(launchMain().get());
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // With nothing stored, the targets show the defaults 8:24 for Monday and 0:00 for Sunday.
        assertEquals("8:24", shown(fragment.findPreference("targetMonday")));
        assertEquals("0:00", shown(fragment.findPreference("targetSunday")));
        assertEquals("Yes", shown(fragment.findPreference("splitAtMidnight")));
        assertEquals("Off", shown(fragment.findPreference("Autoreport")));
        ListPreference mail = (ListPreference) fragment.findPreference("Mailpackage");
        assertEquals("Gmail", mail.getEntries()[0].toString());
        // Opening the screen stores the first mail entry's package as the selected one.
        assertEquals("com.google.android.gm", prefs().getString("Mailpackage", ""));
        assertNotNull(fragment.findPreference("useNFC"));

        enter("Username", "Muster");
        assertEquals("Muster", prefs().getString("Username", ""));
        assertEquals("Muster", shown(fragment.findPreference("Username")));
    }

    @Test
    public void timesMustBeHMM() {
        openFrom(launchMain().get());
        // 24:00 is not a valid h:mm time. An "Invalid time" dialog appears and the old value
        // stays.
        enter("targetMonday", "24:00");
        assertEquals("Invalid time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("8:24", prefs().getString("targetMonday", ""));
        enter("targetMonday", "7:30");
        assertEquals("7:30", prefs().getString("targetMonday", ""));
        enter("workBeforeLunch", "2:5");
        // A malformed entry like "2:5" is not stored as typed. The test fixes "3:00" as the stored
        // result.
        assertEquals("3:00", prefs().getString("workBeforeLunch", ""));
        // Only time keys are checked, so "24:00" in a text field such as Department is stored
        // unchanged.
        enter("Department", "24:00");   // not a time
        assertEquals("24:00", prefs().getString("Department", ""));
    }

    @Test
    public void darkThemeRecreatesTheScreens() {
        ActivityController<MainActivity> mainController = launchMain();
        MainActivity main = mainController.get();
        // The light theme draws the hours text in black.
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.tvHours)).getCurrentTextColor());
        openFrom(main);
        choose("DarkTheme", 0);   // Yes
        assertEquals("true", prefs().getString("DarkTheme", ""));
        settle();

        // Returning from settings, even with RESULT_CANCELED, must make the main screen pick up
        // the theme. The controller is asked again for the activity it now holds.
        shadowOf(main).receiveResult(new Intent(app(), SettingsActivity.class), android.app.Activity.RESULT_CANCELED, null);
        settle();
        MainActivity again = mainController.get();
        assertEquals(Color.WHITE, ((TextView) again.findViewById(R.id.tvHours)).getCurrentTextColor());
    }

    @Test
    public void autoreportSchedulesItsDailyAlarm() {
        openFrom(launchMain().get());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        choose("Autoreport", 2);   // daily at 13:00
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm fires at 13:00, repeats once a day, and lies in the future, so it falls on
        // tomorrow once 13:00 has passed today.
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        choose("Autoreport", 0);   // off
        // Switching the report off must cancel the scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Only a mail app that the list leaves out answers: Gmail stays the one entry. */
    @Test
    public void excludedMailAppsLeaveGmail() {
        ComponentName office = new ComponentName("com.mobisystems.office", "com.mobisystems.office.Mail");
        // Registers an extra activity that answers mailto: sends. The preference list must still
        // leave it out.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(office);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(office, mailto);
        openFrom(launchMain().get());
        ListPreference mail = (ListPreference) fragment.findPreference("Mailpackage");
        assertArrayEquals(new CharSequence[]{"Gmail"}, mail.getEntries());
        assertEquals("com.google.android.gm", prefs().getString("Mailpackage", ""));
    }

    @Test
    public void lunchEndIsSetWhenTheScreenIsLeft() {
        prefs().edit().putString("autoLunch", "true").commit();
        // Exact alarms are denied here, the case in which a dialog could be raised. The count
        // taken before closing must not grow.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        openFrom(launchMain().get());
        enter("startLunch", "11:45");
        enter("durationLunch", "1:00");
        // The lunch end is not written while the settings screen stays open.
        assertNull(prefs().getString("endLunch", null));
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        // Closing the screen writes it: a start of 11:45 plus 1:00 gives 12:45.
        settings.pause().stop().destroy();
        assertEquals("12:45", prefs().getString("endLunch", ""));
        assertEquals("lunch 11:45 – 12:45", prefs().getString("LunchTimeText", ""));
        assertEquals("no dialog from the closed screen", dialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void aboutShowsVersionAndBuildDate() {
        MainActivity main = launchMain().get();
        shadowOf(main).clickMenuItem(R.id.itemInfo);
        // The info item starts the about screen with a plain start, not for a result.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("1.40", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        // The expected build date is a fixed instant formatted with this pattern in the default
        // locale, as the about screen is expected to show it.
        String built = new java.text.SimpleDateFormat("EEE d. MMM yyyy HH:mm", java.util.Locale.getDefault()).format(1751822158948L);
        assertEquals(built, ((TextView) about.findViewById(R.id.textBuildDate)).getText().toString());
        assertTrue(built.contains("2025"));
    }
}
