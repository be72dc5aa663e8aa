package ch.rzi.timeclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

// Adapter to show holidays
    class HolidayAdapter extends ArrayAdapter<HolidayItem> {
        /**
         * Resource 0 is unused because getView inflates R.layout.holidayrow itself.
         */
        HolidayAdapter(Context context, ArrayList<HolidayItem> holidayItems) {
            super(context, 0, holidayItems);
        }

        @Override
        public View getView(int iPos, View cView, ViewGroup vParent) {
            // get item for current row
            HolidayItem holidayItem = getItem(iPos);

            // check if existing view is being reused, otherwise inflate the view
            if (cView == null) {
                // Rows are recycled, so every field below is set on each call. A null item leaves
                // the previous row's values in place.
                cView = LayoutInflater.from(getContext()).inflate(R.layout.holidayrow, vParent, false);
            }

            // Lookup view for data population
            TextView textAllDay = cView.findViewById(R.id.textAllDay);
            TextView textDate = cView.findViewById(R.id.textDate);
            CheckBox chkEnable = cView.findViewById(R.id.checkHolidayEnabled);

            // populate the data from the data object into the template view.
            if (holidayItem != null) {
                chkEnable.setChecked(holidayItem.enabled);
                // Not clickable so a tap reaches the list's item click handler instead of toggling
                // the box. The enabled state changes only through the edit screen.
                chkEnable.setClickable(false);
                chkEnable.setText(holidayItem.itemname);
                if (holidayItem.allday) {
                    textAllDay.setText(R.string.allDay);
                } else {
                    textAllDay.setText(R.string.halfDay);
                }
                textDate.setText(holidayItem.date);
            }

            // return completed view to render on screen
            return cView;
        }
    }
