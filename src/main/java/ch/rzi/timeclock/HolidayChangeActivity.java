/*
 * Edits a single holiday entry handed over by a calling activity and returns the edited values to
 * it. onCreate applies the theme stored in the "TimeClock" preferences, then reads position, date,
 * description, enabled flag and all-day flag from the launching Intent into the views. onClick on
 * OK sends the current view states back under the same extra keys and sets RESULT_OK. Position and
 * date pass through unchanged. Cancel returns RESULT_CANCELED with no data.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

public class HolidayChangeActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "HolidayChangeActivity";

	private EditText editText;
	private Switch enableSwitch;
	private RadioButton alldayRadioButton;
	private int iPos;
	private String strDate;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// get Preference value for DarkTheme
		SharedPreferences mPrefs = getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
		// DarkTheme is stored as a string, not a boolean, so only the exact text "true" selects
		// the dark theme; a missing or other value gives the light theme.
		String strDarkTheme = mPrefs.getString("DarkTheme", "false");
		// set the correct Theme
		if (strDarkTheme.equals("true")) {
			// The theme has to be set before setContentView, because views that are already
			// inflated do not pick up a later theme change.
			getApplication().setTheme(R.style.DarkTheme);
			setTheme(R.style.DarkTheme);
		} else {
			getApplication().setTheme(R.style.LightTheme);
			setTheme(R.style.LightTheme);
		}

		setContentView(R.layout.activity_holiday_change);
		Log.d(TAG, "OnCreate");
		
		Button buttonOK = findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(this);
		
		Button buttonCancel = findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		enableSwitch = findViewById(R.id.switchActiv);
		editText = findViewById(R.id.editText);
		alldayRadioButton = findViewById(R.id.alldayRadioButton);
		RadioButton halfdayRadioButton = findViewById(R.id.halfdayRadioButton);
		TextView textDate = findViewById(R.id.textDates);

		// Get all relevant values from Intent including the switch and text values
		Intent intent = getIntent();
		
		// -1 marks a missing position, and OK still returns that value unchanged in the result.
		iPos = intent.getIntExtra("iPos", -1);

		// Kept in a field only so that OK can return it, since the date is shown here but cannot
		// be edited.
		strDate = intent.getStringExtra("strDate");
		
		// Only a valid position fills the views; otherwise the layout defaults stay in place and
		// the date text is left empty.
		if (iPos >= 0) {
			
			editText.setText(intent.getStringExtra("strDescription"));
			enableSwitch.setChecked(intent.getBooleanExtra("bEnabled", false));
			
			// A missing bAllday counts as all-day, and both radio buttons are set explicitly so
			// exactly one is checked.
			if (intent.getBooleanExtra("bAllday", true)) {
				alldayRadioButton.setChecked(true);
				halfdayRadioButton.setChecked(false);
			} else {
				alldayRadioButton.setChecked(false);
				halfdayRadioButton.setChecked(true);
			}
			
			textDate.setText(strDate);
		}
		else {
			Log.e(TAG, "Invalid Pos received from Intent");
		}

	}

	@Override
	public void onClick(View v) {

		Log.d(TAG, "onClick");
		switch (v.getId()) {
		case R.id.buttonOK:
			Intent returnIntent = new Intent();
			// attach all relevant values to return Intent
			returnIntent.putExtra("iPos",iPos);
			
			returnIntent.putExtra("bEnabled",enableSwitch.isChecked());
			
			// Half-day is returned only as not all-day; the half-day button's own state is never
			// read.
			returnIntent.putExtra("bAllday", alldayRadioButton.isChecked());
			
			returnIntent.putExtra("strDescription", editText.getText().toString());
			
			returnIntent.putExtra("strDate", strDate);
			
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case R.id.buttonCancel:
			// No data Intent is attached, so the caller receives null data along with the cancel
			// code.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
