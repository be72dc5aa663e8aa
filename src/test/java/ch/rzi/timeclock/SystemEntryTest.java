/*
 * Drives the app through the doors Android opens into it rather than through its screens alone:
 * home-screen widgets and their configuration activity, broadcasts to BcastReceiver such as boot
 * and the auto-lunch alarm, wearable messages, NFC tag intents and the backup agent. Most tests
 * check outcomes through the shared preference key ClockIn and the record count from records().
 * Several tests cover two paths: one with MainActivity on screen, where the entry point starts
 * MainActivity and the test forwards that intent with newIntent, and one with it closed, where the
 * entry point acts on its own. The helpers widgets, alarms and broadcast wrap Robolectric shadows
 * so tests can read widget views and scheduled alarms without time passing.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.backup.BackupAgentHelper;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The entry points that Android calls. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {

    /**
     * The shadow creates widgets and returns, as an inflated View, the RemoteViews each widget was
     * last given, so assertions read what the home screen would show.
     */
    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * The shadow lists alarms as scheduled, with trigger time and repeat interval, without any of
     * them firing.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * setClass makes the broadcast explicit, so it reaches BcastReceiver whatever intent filters
     * the manifest declares for it.
     */
    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action).setClass(app(), BcastReceiver.class));
        settle();
    }

    @Test
    public void widgetsRedrawOnEveryClockChangeAndTheirButtonToggles() {
        int large = widgets().createWidget(WidgetLarge.class, R.layout.widget_large);
        int medium = widgets().createWidget(WidgetMedium.class, R.layout.widget_medium);
        assertEquals("--:--", text(widgets().getViewFor(large), R.id.tvInTime));
        assertEquals("Clocked out", text(widgets().getViewFor(large), R.id.tvStatus));
        Button button = widgets().getViewFor(large).findViewById(R.id.buttonClock);
        assertEquals("Clock in", button.getText().toString());
        // The button colour follows the action it offers: green rgb(0, 192, 0) for clocking in
        // here, red once clocked in further down.
        assertEquals(Color.rgb(0, 192, 0), button.getCurrentTextColor());
        // The medium widget splits the button label over two lines.
        assertEquals("Clock\nin", text(widgets().getViewFor(medium), R.id.buttonClock));

        ActivityController<MainActivity> main = launchMain();   // a clock change in the app
        main.get().findViewById(R.id.buttonClock).performClick();
        settle();
        assertEquals("Clocked in", text(widgets().getViewFor(large), R.id.tvStatus));
        assertEquals(Color.RED, ((Button) widgets().getViewFor(large).findViewById(R.id.buttonClock)).getCurrentTextColor());
        assertEquals("Clock\nout", text(widgets().getViewFor(medium), R.id.buttonClock));

        // the widget button while the app is on screen: the app toggles
        widgets().getViewFor(medium).findViewById(R.id.buttonClock).performClick();
        settle();
        // Robolectric records started activities instead of running them, so the test takes the
        // intent the widget click produced and hands it to the running activity itself, as the
        // system would.
        Intent toApp = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toApp.getComponent().getClassName());
        main.newIntent(toApp);
        settle();
        // The default true makes a missing key fail the assertion; the click at 157 clocked in, so
        // this toggle clocks out and writes the first record.
        assertFalse(prefs().getBoolean("ClockIn", true));
        assertEquals(1, records().size());
        assertEquals("Clock in", text(widgets().getViewFor(large), R.id.buttonClock));

        // and while it is not: ClockHelper toggles and writes the record on clock-out
        main.pause().stop();
        // After pause and stop the activity is no longer on screen, so the same widget click now
        // takes the other path.
        widgets().getViewFor(large).findViewById(R.id.buttonClock).performClick();
        settle();
        assertTrue(prefs().getBoolean("ClockIn", false));
        assertEquals("Clocked in", text(widgets().getViewFor(large), R.id.tvStatus));
        widgets().getViewFor(large).findViewById(R.id.buttonClock).performClick();
        settle();
        // The second click clocks out again, so a second in–out pair takes the count from 1 to 2.
        assertEquals(2, records().size());
    }

    @Test
    public void widgetColourIsChosenForThatWidget() {
        int large = widgets().createWidget(WidgetLarge.class, R.layout.widget_large);
        int medium = widgets().createWidget(WidgetMedium.class, R.layout.widget_medium);
        // The configure intent carries the widget id just as the launcher would pass it.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        ((Spinner) config.findViewById(R.id.spinnerColor)).setSelection(5);   // blue
        // The colour is stored under WidgetTextColor followed by the widget id, so only the large
        // widget turns blue.
        config.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(large, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(Color.BLUE, prefs().getInt("WidgetTextColor" + large, 0));

        // Each provider gets CLOCKED directly and redraws; the medium one has no stored colour and
        // keeps the default green.
        app().sendBroadcast(new Intent("ch.rzi.timeclock.CLOCKED").setClass(app(), WidgetLarge.class));
        app().sendBroadcast(new Intent("ch.rzi.timeclock.CLOCKED").setClass(app(), WidgetMedium.class));
        settle();
        assertEquals(Color.BLUE, ((TextView) widgets().getViewFor(large).findViewById(R.id.tvInTime)).getCurrentTextColor());
        assertEquals(Color.rgb(0, 192, 0), ((Button) widgets().getViewFor(medium).findViewById(R.id.buttonClock)).getCurrentTextColor());

        // Without EXTRA_APPWIDGET_ID the activity answers RESULT_CANCELED and stores nothing.
        WidgetConfigActivity noId = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        noId.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
    }

    /**
     * Fails with NullPointerException when no alarm is scheduled; the hour is read in the default
     * time zone and the alarm must repeat daily.
     */
    private static int hourOfTheAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void afterRebootTheAlarmsAreSetAgainAtTheSettingsHour() {
        String[] values = app().getResources().getStringArray(R.array.autoreportValues);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // SettingsActivity puts SettingsFragment into android.R.id.content through the platform
        // FragmentManager, so the fragment is found by that id.
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        for (String value : values) {
            ((android.preference.ListPreference) fragment.findPreference("Autoreport")).setValue(value);
            boolean off = value.equals("OFF");
            // The hour is read from the alarm that the settings change just set; for OFF there is
            // none, and -1 is never compared.
            int settingsHour = off ? -1 : hourOfTheAlarm();
            // Rebooting must give the same result as the settings screen did: no alarm for OFF,
            // otherwise exactly one alarm at the same hour.
            broadcast(Intent.ACTION_BOOT_COMPLETED);
            // The value is the assertion message, so a failure names the setting that broke.
            assertEquals(value, off, alarms().getScheduledAlarms().isEmpty());
            if (!off) {
                assertEquals(value, settingsHour, hourOfTheAlarm());
                assertEquals(1, alarms().getScheduledAlarms().size());
            }
        }
        long lunch = System.currentTimeMillis() + 3600000;
        // A pending lunch time stored in preferences must come back as the next alarm after
        // reboot, to the millisecond.
        prefs().edit().putLong("autoLunchPendingAt", lunch).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(lunch, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * The clock-at button starts an activity for a result; the test answers RESULT_OK with
     * lTimeSet set to at(0, 0, 0), as the picker would.
     */
    private static void clockInAtMidnight(MainActivity main) {
        main.findViewById(R.id.buttonClockAt).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("lTimeSet", at(0, 0, 0)));
    }

    @Test
    public void autoLunchClocksOutAndBackIn() {
        // Allows exact alarms under the shadow, so the lunch alarm can be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Clocking in at 0:00 with lunch at 23:59 leaves 23:59 of work before lunch, more than the
        // 3:00 required, so the alarm is set for 23:59.
        prefs().edit().putString("autoLunch", "true").putString("startLunch", "23:59").putString("workBeforeLunch", "3:00")
                .putString("durationLunch", "0:45").putString("LunchTimeText", "lunch 23:59 – 0:44").commit();
        ActivityController<MainActivity> main = launchMain();
        clockInAtMidnight(main.get());
        assertEquals(at(0, 23, 59), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(at(0, 23, 59), prefs().getLong("autoLunchPendingAt", 0));
        assertTrue(text(main.get(), R.id.tvInTime).endsWith("lunch 23:59 – 0:44"));
        // Destroying the screen sends the first alarm down the path where the receiver clocks out
        // by itself.
        main.pause().stop().destroy();

        broadcast("ch.rzi.timeclock.autolunch");   // lunch: clock out, return alarm
        assertFalse(prefs().getBoolean("ClockIn", true));
        assertEquals(1, records().size());
        // The return alarm is the clock-out time plus the 45 minutes of durationLunch, e.g. out at
        // 23:59 and back at 0:44, matching LunchTimeText.
        long back = prefs().getLong("EndTime", 0) + 45 * 60000;
        assertEquals(back, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(back, prefs().getLong("autoLunchPendingAt", 0));
        ActivityController<MainActivity> screen = launchMain();
        assertEquals("lunch 23:59 – 0:44", text(screen.get(), R.id.tvInTime));

        broadcast("ch.rzi.timeclock.autolunch");   // back from lunch, through the app on screen
        // With the screen open, the receiver starts MainActivity with the autoLunch extra instead
        // of clocking in itself.
        Intent toApp = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertTrue(toApp.getBooleanExtra("autoLunch", false));
        screen.newIntent(toApp);
        assertTrue(prefs().getBoolean("ClockIn", false));
        // Clocking back in writes no record, so the count stays at 1.
        assertEquals(1, records().size());
    }

    @Test
    public void lunchAlarmNeedsTheWorkBeforeLunch() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With lunch at 12:00 and 12:00 of work required, the 12 hours from midnight are not
        // enough, so no alarm is set.
        prefs().edit().putString("autoLunch", "true").putString("startLunch", "12:00").putString("workBeforeLunch", "12:00").commit();
        clockInAtMidnight(launchMain().get());
        assertNull(alarms().peekNextScheduledAlarm());
        // The default -1 tells a stored 0 apart from a missing key.
        assertEquals(0, prefs().getLong("autoLunchPendingAt", -1));
    }

    /**
     * Only the path matters to the service; the data is empty and the request id and node are
     * fixed.
     */
    private static MessageEvent message(String path) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void wearableMessagesToggleAndAskForTheState() {
        // The service is created but never bound; onMessageReceived is called directly, as the
        // Wearable layer would.
        ListenerServiceFromWear service = Robolectric.buildService(ListenerServiceFromWear.class).create().get();
        service.onMessageReceived(message("/ch.rzi.timeclock/toggleState"));
        assertTrue(prefs().getBoolean("ClockIn", false));
        // requestUpdate must leave the state unchanged, so the next toggle clocks out and writes
        // one record.
        service.onMessageReceived(message("/ch.rzi.timeclock/requestUpdate"));
        service.onMessageReceived(message("/ch.rzi.timeclock/toggleState"));
        assertFalse(prefs().getBoolean("ClockIn", true));
        assertEquals(1, records().size());

        ActivityController<MainActivity> main = launchMain();
        // With the screen open, the service starts MainActivity with buttonClicked instead of
        // toggling itself.
        service.onMessageReceived(message("/ch.rzi.timeclock/toggleState"));
        Intent toApp = shadowOf(service).getNextStartedActivity();
        assertTrue(toApp.getBooleanExtra("buttonClicked", false));
        main.newIntent(toApp);
        assertTrue(prefs().getBoolean("ClockIn", false));
    }

    /**
     * Builds a mock NDEF tag holding one English text record, or a tag with no message when text
     * is null.
     */
    private static Intent nfcIntent(String text) {
        Bundle ndef = new Bundle();
        if (text != null) {   // else a formatted tag that holds no message
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        }
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app(), MainActivity.class).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void nfcTextTagTogglesTheClock() {
        // Declaring the NFC feature and enabling the adapter lets the app obtain an enabled
        // adapter.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
        prefs().edit().putBoolean("DBValuesCorrected", true).commit();
        // TimeClock office clocks in, Shopping list and the empty tag change nothing, and
        // TimeClock clocks out again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nfcIntent("TimeClock office")).setup();
        assertTrue(prefs().getBoolean("ClockIn", false));
        main.newIntent(nfcIntent("Shopping list"));
        assertTrue(prefs().getBoolean("ClockIn", false));
        main.newIntent(nfcIntent(null));
        assertTrue(prefs().getBoolean("ClockIn", false));
        main.newIntent(nfcIntent("TimeClock"));
        assertFalse(prefs().getBoolean("ClockIn", true));
    }

    /** With the main screen open, the NFC service fills the tag into the foreground dispatch's PendingIntent. */
    @Test
    public void nfcTagScannedWhileTheMainScreenIsOpenTogglesTheClock() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        shadowOf(adapter).setEnabled(true);
        ActivityController<MainActivity> main = launchMain();
        for (boolean clockedIn : new boolean[]{true, false}) {
            // The shadow returns the PendingIntent the activity gave enableForegroundDispatch;
            // sending it with the tag intent as fill-in starts an activity, which the test
            // forwards to the open screen.
            shadowOf(adapter).getIntent().send(app(), 0, nfcIntent("TimeClock"));
            main.newIntent(shadowOf((android.app.Application) app()).getNextStartedActivity());
            // The first scan clocks in and the second clocks out; the opposite default makes a
            // missing key fail.
            assertEquals(clockedIn, prefs().getBoolean("ClockIn", !clockedIn));
        }
        // One in–out pair writes exactly one record.
        assertEquals(1, records().size());
        main.pause().stop();   // MainActivity.bIsActive is static: the next test starts with the screen closed
    }

    @Test
    public void backupAgentCoversTheDatabaseAndBothPreferenceFiles() throws Exception {
        // The agent's class name is read from the manifest, as the backup service reads it.
        String name = app().getApplicationInfo().backupAgentName;
        assertEquals(MyBackupAgent.class.getName(), name);
        // Built by reflection and attached before onCreate, so the helpers are registered the way
        // the system would register them.
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(name).getDeclaredConstructor().newInstance();
        agent.attach(app());
        agent.onCreate();
        // The private mHelpers map of the dispatcher holds the helpers by key; the expected string
        // follows that map's iteration order.
        Field helpers = agent.getDispatcher().getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        Map<?, ?> byKey = (Map<?, ?>) helpers.get(agent.getDispatcher());
        assertEquals("[TimeClock.db, prefs, prefs2]", byKey.keySet().toString());
        Object dbHelper = byKey.get("TimeClock.db");
        // The helper names its files relative to the files directory, so comparing canonical paths
        // resolves any .. segments before checking that the name leads to the database.
        Field files = dbHelper.getClass().getDeclaredField("mFiles");
        files.setAccessible(true);
        File db = new File(app().getFilesDir(), ((String[]) files.get(dbHelper))[0]);
        assertEquals(app().getDatabasePath("TimeClock.db").getCanonicalPath(), db.getCanonicalPath());
    }
}
