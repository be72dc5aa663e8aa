/*
 * Handles messages from a paired wearable. A toggle message relaunches MainActivity with a
 * buttonClicked extra when MainActivity.bIsActive is set; otherwise it toggles the clock directly
 * through ClockHelper. An update request reads the clock-in flag and the matching time from the
 * "TimeClock" preferences and sends both to the wearable. Any other path is only logged.
 */
package ch.rzi.timeclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerServiceFromWear extends WearableListenerService {

	private static final String TAG = "TimeClock-WearListener";

	private static final String MSG_TOGGLE_STATE = "/ch.rzi.timeclock/toggleState";

	private static final String MSG_REQUEST_UPDATE = "/ch.rzi.timeclock/requestUpdate";

	// responses to messages received via data layer from Wearable device
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {

		Log.d(TAG, "Message " + messageEvent.getPath() + " received from wearable");
		
		ClockHelper myClock = new ClockHelper(this);

		if (messageEvent.getPath().equals(MSG_TOGGLE_STATE)) {
			if (MainActivity.bIsActive) {
				Log.d(TAG, "MainActivity is active");
				// Routing the toggle through the running activity lets it handle the toggle like
				// its own button press; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
				// a service.
				Intent FakeToggleIntent = new Intent(this, MainActivity.class);
				FakeToggleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				FakeToggleIntent.putExtra("buttonClicked", true);
				this.startActivity(FakeToggleIntent);
			} else {
				Log.d(TAG, "MainActivity is not active");
				myClock.toggleState(true, false);
			}
		} else if (messageEvent.getPath().equals(MSG_REQUEST_UPDATE)) {

			// get Shared Preferences file
			SharedPreferences mPrefs = getSharedPreferences("TimeClock",
					Context.MODE_PRIVATE);

			boolean bClockIn = mPrefs.getBoolean("ClockIn", false);
			long lTime;
			// When clocked in, the start time is sent, otherwise the end time; either one is 0 if
			// it was never stored.
			if (bClockIn) {
				lTime = mPrefs.getLong("StartTime", 0);

				myClock.sendUpdateToWearable(true, lTime, false);
			} else {
				lTime = mPrefs.getLong("EndTime", 0);

				myClock.sendUpdateToWearable(false, lTime, false);
				}
		}
	}
}
