/*
 * Shows every holiday from Holiday as a list row with its dates in the current and the next year.
 * Tapping a row opens HolidayChangeActivity to edit it. The edited values come back through
 * onActivityResult, are persisted through Holiday's setters and replace that row in the adapter.
 * List positions start at 0 while Holiday indexes start at 1, so position p maps to index p + 1.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

public class HolidayActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "HolidayActivity";
    /**
     * Request code that onActivityResult matches to recognise results from the edit screen.
     */
    private static final int EDIT_HOLIDAY_REQUEST = 0;
    private HolidayAdapter adapter;
    private Holiday holiday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize dark or light theme
        SharedPreferences prefs = getSharedPreferences("TimeClock", MODE_PRIVATE);
        // The theme must be set before setContentView so that the inflated layout uses it. Any
        // value other than "true" selects the light theme.
        String darkTheme = prefs.getString("DarkTheme", "false");
        if (darkTheme.equals("true")) {
            getApplication().setTheme(R.style.DarkTheme);
            setTheme(R.style.DarkTheme);
        } else {
            getApplication().setTheme(R.style.LightTheme);
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.activity_holiday);

        Log.d(TAG, "On Create");

        // initialize button
        Button buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(this);

        // create a new adapter
        Calendar cal = Calendar.getInstance();
        ArrayList<HolidayItem> holidayItems = new ArrayList<>();
        adapter = new HolidayAdapter(this, holidayItems);

        // attach the adapter to a ListView
        ListView lvHolidayList = findViewById(R.id.listHoliday);
        lvHolidayList.setOnItemClickListener(this);

        holiday = new Holiday(this);
        // Row p holds index p + 1, the mapping that onActivityResult relies on. Each row shows
        // this year's date, " / ", then next year's date.
        for (int index = 1; index <= holiday.iNumHolidays; index++) {
            String strDate = holiday.getDate(index, cal.get(Calendar.YEAR)) + " / " + holiday.getDate(index, cal.get(Calendar.YEAR) + 1);
            HolidayItem item = new HolidayItem(holiday.getName(index), holiday.isEnabled(index), holiday.isAllDay(index), strDate);
            adapter.add(item);
        }
        lvHolidayList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");

        if (v.getId() == R.id.buttonClose) {
            Log.d(TAG, "Close Button Clicked");
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick ");
        if (parent.getId() == R.id.listHoliday) {
            Log.d(TAG, "Pos: " + position + ", ID: " + id);
            HolidayItem item = (HolidayItem) parent.getItemAtPosition(position);
            Intent iHolidayChange = new Intent(this, HolidayChangeActivity.class);
            // The position is sent out and returned unchanged so the result can be matched to its
            // row.
            iHolidayChange.putExtra("iPos", position);
            iHolidayChange.putExtra("bEnabled", item.enabled);
            iHolidayChange.putExtra("bAllday", item.allday);
            iHolidayChange.putExtra("strDescription", item.itemname);
            iHolidayChange.putExtra("strDate", item.date);
            startActivityForResult(iHolidayChange, EDIT_HOLIDAY_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        if (requestCode == EDIT_HOLIDAY_REQUEST) {
            if (resultCode == RESULT_OK) {  // data OK
                // The default -1 marks a result without a position, which is only logged.
                int iPos = data.getIntExtra("iPos", -1);
                if (iPos >= 0) {
                    boolean bEnabled = data.getBooleanExtra("bEnabled", false);
                    boolean bAllday = data.getBooleanExtra("bAllday", false);
                    String strDescription = data.getStringExtra("strDescription");
                    String strDate = data.getStringExtra("strDate");

                    HolidayItem item = new HolidayItem(strDescription, bEnabled, bAllday, strDate);
                    // Persists through the 1-based index first, then replaces the row at the same
                    // position so the list shows the new values.
                    holiday.setEnabled(iPos + 1, bEnabled);
                    holiday.setAllDay(iPos + 1, bAllday);
                    holiday.setDescription(iPos + 1, strDescription);

                    adapter.remove(adapter.getItem(iPos));
                    adapter.insert(item, iPos);
                    adapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "Invalid Positon");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
