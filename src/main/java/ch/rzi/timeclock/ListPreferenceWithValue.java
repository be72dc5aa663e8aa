/*
 * Shows the label of a list preference's selected entry inside its own row. Both constructors
 * switch to a layout that has a value TextView. onBindView caches that view and fills it, and
 * setValue refreshes it, but only once a row has been bound.
 */
package ch.rzi.timeclock;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ListPreferenceWithValue extends ListPreference {
	private TextView textValue;

	ListPreferenceWithValue(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_with_value);
	}

	public ListPreferenceWithValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_with_value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
        textValue = view.findViewById(R.id.pref_value);
        if (textValue != null) {
            // getEntry returns the display label for the current value, not the stored value
            // itself.
            textValue.setText(getEntry());
        }
	}

	@Override
	public void setValue (String value){
		super.setValue(value);
        if (textValue != null) {
            textValue.setText(getEntry());
        }		
	}
}
