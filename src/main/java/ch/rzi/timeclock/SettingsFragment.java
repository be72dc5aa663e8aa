package ch.rzi.timeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Preference screen for the TimeClock settings file; reacts to changes by scheduling the
 * autoreport alarm, switching the theme and recomputing the lunch end.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    /**
     * Set by any lunch key change and read in onDestroy, so endLunch is recomputed once per visit
     * rather than on every edit.
     */
    private boolean bLunchTimeChanged = false;
    private BackupManager backupManager;
    private Activity activity;

    /**
     * Creates the preference fragment containing the app's preferences
     * Initially, a listview is prepared containing the possibility for selecting an email software to ship reports to
     * Also, we check if the device has NFC support -> if yes, we add an option to enable stamping with NFC text tags
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize options
        int EmailAppCount;
        List<CharSequence> emailAppList;
        List<CharSequence> emailAppNames;

        Log.d(TAG, "OnCreate");

        activity = getActivity();

        backupManager = new BackupManager(activity);


        // as Preference map is in TimeClock file, set this filename
        getPreferenceManager().setSharedPreferencesName("TimeClock");

        // Get the app parameter shared preferences, register ourself as listener
        SharedPreferences appSettings = activity.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
        appSettings.registerOnSharedPreferenceChangeListener(this);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.prefs);

        // now do some advanced stuff: prepare a list with choice of possible outgoing mail applications
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        final ListPreferenceWithValue pListPreferenceEmail = new ListPreferenceWithValue(preferenceScreen.getContext());
        pListPreferenceEmail.setKey("Mailpackage");
        pListPreferenceEmail.setTitle(R.string.MailProg);
        pListPreferenceEmail.setDialogTitle(R.string.MailProg);
        pListPreferenceEmail.setSummary(R.string.MailProgDesc);

        // query for installed email applications
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "someone@mail.example", null));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(emailIntent, 0);
        EmailAppCount = list.size();
        Log.d(TAG, "Resinfo size is " + EmailAppCount);

        emailAppNames = new ArrayList<>();
        emailAppList = new ArrayList<>();
        // Entries and entry values are matched by index, so name k must label package k; i is the
        // index of the entry just added.
        int i = 0;

        if (EmailAppCount > 0) {
            // put the app names of the detected email-candidates to the array we just set up
            // f.x.: for i = class{name:comx.sec.android.Email} {label:"Email", packageName="comx.sec.android.Email"..}
            for (ResolveInfo info : list) {
                String PackageName = info.activityInfo.packageName;

                // exclude systems native SMS / Text exchange modules, Microsoft Word, they do not behave like email clients with the implementation we do here
                if (PackageName.equals("com.sonyericsson.conversations") || PackageName.equals("com.mobisystems.office")) {
                    continue;
                }

                Log.d(TAG, "PackageName: " + PackageName);

                try {
                    // add the application package name
                    emailAppList.add(PackageName);
                    // ..and the name to be presented to user
                    emailAppNames.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(emailAppList.get(i).toString(), 0)));
                    Log.d(TAG, emailAppNames.get(i).toString());
                    i++;
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFound exception");
                }
            }
            // test if Google Drive is present and add it as possible target
            if (appInstalled("com.google.android.apps.docs")) {
                Log.d(TAG, "Google Drive is installed");
                try {
                    emailAppList.add("com.google.android.apps.docs");
                    emailAppNames.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(emailAppList.get(i).toString(), 0)));
                    Log.d(TAG, emailAppNames.get(i).toString());
                    i++;
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFound exception");
                }
            }
            // do the same for Microsoft OneDrive
            if (appInstalled("com.microsoft.skydrive")) {
                Log.d(TAG, "Microsoft OneDrive is installed");
                try {
                    emailAppList.add("com.microsoft.skydrive");
                    emailAppNames.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(emailAppList.get(i).toString(), 0)));
                    Log.d(TAG, emailAppNames.get(i).toString());
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFound exception");
                }
            }
        }
        if (emailAppList.isEmpty()) {
            // With no usable mail app found, Gmail is the sole entry, so the list has an element for
            // the default below.
            emailAppNames.add("Gmail");
            emailAppList.add("com.google.android.gm");
        }

        // convert arraylists back to array, so it is handled correctly by setEntries()
        CharSequence[] ArrayOfEmailAppNames = new CharSequence[emailAppNames.size()];
        ArrayOfEmailAppNames = emailAppNames.toArray(ArrayOfEmailAppNames);
        CharSequence[] ArrayOfEmailPackageNames = new CharSequence[emailAppList.size()];
        ArrayOfEmailPackageNames = emailAppList.toArray(ArrayOfEmailPackageNames);

        // finally, set all values
        pListPreferenceEmail.setEntries(ArrayOfEmailAppNames);
        pListPreferenceEmail.setEntryValues(ArrayOfEmailPackageNames);
        // The first entry is the default until the user picks one.
        pListPreferenceEmail.setDefaultValue(emailAppList.get(0));

        preferenceScreen.addPreference(pListPreferenceEmail);

        // check if NFC is present on this device, if yes, add preference for turning it off or on
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // The NFC option exists only on devices with an adapter. Its default follows the adapter's
        // current state and applies only while nothing is stored under useNFC.
        if (nfcAdapter != null) {
            CheckBoxPreference prf_NFC_activate = new CheckBoxPreference(preferenceScreen.getContext());
            prf_NFC_activate.setTitle(" NFC aktivieren");
            prf_NFC_activate.setKey("useNFC");

            // set default depending on NFC adapter state
            if (nfcAdapter.isEnabled()) {
                prf_NFC_activate.setDefaultValue(true);
            } else {
                prf_NFC_activate.setDefaultValue(false);
            }
            prf_NFC_activate.setSummary(" Stempeln mit NFC-Texttag");
            preferenceScreen.addPreference(prf_NFC_activate);
        }


    }

    /**
     * Set up padding so the preferences will not be stuck to the very left of the screen
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View startView = super.onCreateView(inflater, container, savedInstanceState);
        if (startView != null) {
            ListView list = startView.findViewById(android.R.id.list);
            int paddingStart = this.getResources().getDimensionPixelSize(R.dimen.preference_left_margin);
            int paddingEnd = this.getResources().getDimensionPixelSize(R.dimen.preference_right_margin);
            int paddingTopBottom = this.getResources().getDimensionPixelSize(R.dimen.preference_vertical_margin);
            list.setPadding(paddingStart, paddingTopBottom,paddingEnd, paddingTopBottom);
        }
        return startView;
    }

    /**
     * Checks if an application is installed on the device
     * @param packageName   the package to check for (i.e. "com.google.android.apps.docs)
     * @return      true if installed, false if not
     */
    private boolean appInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        try {
            // NameNotFoundException means the package is not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reacts on changed preferences: notifies the backup service, sets up the autoreport alarm,
     * applies the theme and tracks lunch time changes
     *
     * @param sharedPreferences the sharedpreferences file
     * @param key the preference that was changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Preference " + key + " was changed");

        // if any change, notify backup service, for now, we always backup always all settings, not only changed
        backupManager.dataChanged();

        if (key.equals("Autoreport")) {
            String sValue = sharedPreferences.getString(key, "OFF");
            Log.d(TAG, "Autoreport is now set to " + sValue);

            // create the intent for our broadcast receiver
            Intent broadcastIntent = new Intent(activity, BcastReceiver.class);

            // cancel matches alarms whose intent has the same receiver and action, so both the OFF
            // branch and the reschedule below remove any earlier autoreport alarm.
            broadcastIntent.setAction("ch.rzi.timeclock.autoreport");

            PendingIntent pendingIntentAutoReport = PendingIntent.getBroadcast(activity, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            // turn autoreport off?
            if (sValue.equals("OFF")) {
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntentAutoReport);
                }
                // also cancel the pending intent itself
                pendingIntentAutoReport.cancel();
                return;
            }

            // set up alarms
            // set hour
            int hour;
            // Any value other than OFF and DAILY13 fires at 1 o'clock.
            if (sValue.equals("DAILY13")) {
                hour = 13;
            } else {
                hour = 1;
            }

            // now, set the alarm
            // set up the calendar object for the start date

            Calendar calendar = Calendar.getInstance();

            // if the hour has already passed today, start on the next day
            if (calendar.get(Calendar.HOUR_OF_DAY) >= hour) {
                // For example, at 14:10 with hour 13 the first alarm is tomorrow at 13:00, and at
                // 0:30 with hour 1 it is today at 1:00.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            if (alarmManager != null) {
                // Cancelling first keeps a single repeating alarm; RTC_WAKEUP uses wall-clock time
                // and wakes the device.
                alarmManager.cancel(pendingIntentAutoReport);
                // interval daily 24*60*60*1000
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentAutoReport);
            }
        } else if (key.matches("DarkTheme")) {
            if (sharedPreferences.getString("DarkTheme", "false").equals("true")) {
                activity.setTheme(R.style.DarkTheme);
            } else {
                activity.setTheme(R.style.LightTheme);
            }
            activity.recreate();
            Log.d(TAG, "Theme Change detected");

            // Lunch time preferences were changed
        } else if(key.matches(".*Lunch")) {
            // .*Lunch matches every key ending in Lunch, e.g. startLunch, durationLunch and
            // autoLunch.
            bLunchTimeChanged = true;
            Log.d(TAG,"LunchTime change detected");

            if(sharedPreferences.getString("autoLunch","false").equals("true")) {

                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // check if we've got the permission to set exact timers
                if(alarmManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // canScheduleExactAlarms exists from API 31; below that, no check is made.
                    // Without the permission, the dialog leads to the system screen for granting
                    // it.
                    if (!alarmManager.canScheduleExactAlarms()) {
                        Log.d(TAG, "SetExactTimer Permission NOT set, asking for it...");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.permissionErrorMessage)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                        startActivity(intent);
                                    }
                                })
                                .setTitle(R.string.permissionErrorTitle);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    }


    /**
     * This will be called shortly before this fragment changes view, for example, when user goes back to the main activity
     * In onDestroy() as onStop() is not regularly called when user presses back button
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first, so neither the endLunch write below nor later changes reach this
        // destroyed fragment.
        SharedPreferences appSettings = activity.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
        appSettings.unregisterOnSharedPreferenceChangeListener(this);
        // if lunch break settings were changed, set endLunch accordingly
        if (bLunchTimeChanged) {
            // endLunch is startLunch plus durationLunch in HH:mm, e.g. 12:00 plus 0:45 gives
            // 12:45, and 23:30 plus 1:00 gives 00:30.
            Calendar c = Calendar.getInstance();

            SimpleDateFormat parsedDate = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String endLunchTime, startLunchTime, durationLunchTime;
            String[] parts;

            startLunchTime = appSettings.getString("startLunch", "unknown");

            parts = startLunchTime.split(":");
            // A value without exactly one colon leaves the current time as the start.
            if (parts.length == 2) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            } else {
                Log.e(TAG,"Invalid startLunch Entry");
            }

            durationLunchTime = appSettings.getString("durationLunch", "unknown");
            parts = durationLunchTime.split(":");
            // A duration without exactly one colon adds nothing, so endLunch equals the start.
            if (parts.length == 2) {
                c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                c.add(Calendar.MINUTE, Integer.parseInt(parts[1]));
            } else {
                Log.e(TAG,"Invalid durationLunch Entry");
            }

            SharedPreferences.Editor settingsEditor;
            settingsEditor = appSettings.edit();
            endLunchTime = parsedDate.format(c.getTimeInMillis());
            settingsEditor.putString("endLunch", endLunchTime);
            Log.d(TAG, "endLunch preference set to: " + endLunchTime);

            String lunchTimeText = getString(R.string.LunchTime, appSettings.getString("startLunch", "unknown"),endLunchTime);
            settingsEditor.putString("LunchTimeText", lunchTimeText);
            Log.d(TAG, "LunchTimeText preference set to: " + lunchTimeText);

            // apply saves both keys asynchronously.
            settingsEditor.apply();
        }
        Log.d(TAG, "onDestroy");
    }
}
