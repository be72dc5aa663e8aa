/*
 * Shows a preference's stored text in its own view and vetoes bad time entries for some keys. Each
 * constructor calls init, which sets the layout and installs the change listener before any value
 * is edited. onBindView looks up the value view when the row is drawn, and setText refreshes that
 * view after later edits, so both must find the same field.
 */
package ch.rzi.timeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/*
This is a modified version of the 'EditTextPreference',
that shows the current value as summary text for a specific preference.

The visual result looks like the default preference shown in Androids' show preference screen.

Values of fields with key "target*day" or "*Lunch" are validated against a 24 hours "H:MM" pattern.
*/
public class EditTextPreferenceWithValue extends EditTextPreference {

    private static final String TAG = "EditPrefWithValue";

    /**
     * Hours 0-23 with an optional leading zero, then two-digit minutes: "7:45" and "07:45" pass,
     * "24:00" and "7:5" fail, since String.matches needs the whole value to match.
     */
    private static final String TIME24HOURS_PATTERN =
            "([01]?[0-9]|2[0-3]):[0-5][0-9]";

    /**
     * Null until onBindView has run, so setText only updates the shown value once the preference
     * has a view.
     */
    private TextView textValue;

    private void init()
    {
        setLayoutResource(R.layout.preference_with_value);
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Both key tests use String.matches, so the whole key must fit: a key ending in
                // "Lunch" is checked, one like "LunchBreak" is not.
                if ((preference.getKey().matches("target.*day") ||
                        preference.getKey().matches(".*Lunch"))) {
                    String test = newValue.toString();
                    if (test.matches(TIME24HOURS_PATTERN)) {
                        Log.d(TAG, preference.getKey() + " is valid");
                        return true;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.timeErrorMessage)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setNeutralButton(R.string.ok, null)
                                .setTitle(R.string.timeErrorTitle);
                        AlertDialog infoDialog = builder.create();
                        infoDialog.show();
                        // Returning false makes the preference discard the new value, so the old
                        // text stays stored and shown.
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public EditTextPreferenceWithValue(Context context)
    {
        super(context);
        init();
    }

    public EditTextPreferenceWithValue(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public EditTextPreferenceWithValue(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        textValue = view.findViewById(R.id.pref_value);

        if (textValue != null)
            textValue.setText(getText());
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        if (textValue != null)
            textValue.setText(getText());
    }
}
