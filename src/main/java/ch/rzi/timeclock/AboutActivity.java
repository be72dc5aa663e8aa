/*
 * Shows an about screen with the app's version name and build time, after applying the dark or
 * light theme stored in the "TimeClock" preferences.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("TimeClock", MODE_PRIVATE);
        String theme = prefs.getString("DarkTheme", "false");

        // The flag is kept as a string, so only "true" picks the dark theme and any other value,
        // or none stored, gives the light one; the theme is set before setContentView so the
        // inflated views use it.
        if (theme.equals("true")) {
            getApplication().setTheme(R.style.DarkTheme);
            setTheme(R.style.DarkTheme);
        } else {
            getApplication().setTheme(R.style.LightTheme);
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.activity_about);

        TextView textVersion = findViewById(R.id.textVersion);
        textVersion.setText(BuildConfig.VERSION_NAME);

        TextView textBuildDate = findViewById(R.id.textBuildDate);

        // Formats BuildConfig.TIMESTAMP, a millisecond time, with the device's default locale for
        // day and month names.
        SimpleDateFormat format = new SimpleDateFormat("EEE d. MMM yyyy HH:mm", Locale.getDefault());
        String strDate = format.format(BuildConfig.TIMESTAMP);
        textBuildDate.setText(strDate);
    }

}
