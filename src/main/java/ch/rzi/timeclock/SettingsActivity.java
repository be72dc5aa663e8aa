/*
 * Reads the "DarkTheme" string from the TimeClock preferences, applies the dark or light theme to
 * both the application and this activity, then shows SettingsFragment as the whole screen content.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences appSettings = getSharedPreferences("TimeClock", Context.MODE_PRIVATE);

        // The setting is stored as a string, so only the exact text "true" selects the dark theme;
        // a missing key falls back to "false" and therefore to the light theme.
        if (appSettings.getString("DarkTheme", "false").equals("true")) {
            getApplication().setTheme(R.style.DarkTheme);
            setTheme(R.style.DarkTheme);
        } else {
            getApplication().setTheme(R.style.LightTheme);
            setTheme(R.style.LightTheme);
        }

        // Display the fragment as the main content
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
