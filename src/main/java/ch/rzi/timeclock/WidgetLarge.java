/*
 * Draws the large home-screen widget entirely from the shared "TimeClock" preferences, so the
 * provider itself holds no state. The theme setting picks the layout. The ClockIn flag picks
 * whether the start time or the last end time is shown, and sets the button's label and color. A
 * text color is stored per widget id. Each draw wires the image and frame to open MainActivity and
 * the clock button to broadcast to BcastReceiver. Redraws happen on system update requests and
 * whenever a CLOCKED broadcast arrives.
 */
package ch.rzi.timeclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WidgetLarge extends AppWidgetProvider
{
    /**
     * Same value as the constant in WidgetMedium; onReceive compares the incoming action against
     * it to decide on a full redraw.
     */
    public static final String CLOCKED = "ch.rzi.timeclock.CLOCKED";

    //Update single widget
    private void updateAppWidget (Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        final SharedPreferences pref = context.getSharedPreferences ("TimeClock", Context.MODE_PRIVATE);

        // Construct the RemoteViews object
        RemoteViews remoteViews;
        if (pref.getString ("DarkTheme", "false").equals ("true"))
            remoteViews = new RemoteViews (context.getPackageName(), R.layout.widget_large_dark);
        else
            remoteViews = new RemoteViews (context.getPackageName(), R.layout.widget_large);
        //Text and itent are based on ClockIn and Start/End times
        boolean bClockIn = pref.getBoolean ("ClockIn", false);
        // Zero stands for no recorded time; below, only the end time's zero is checked, and it
        // shows "--:--".
        long lStartTime = pref.getLong ("StartTime", 0);
        long lEndTime = pref.getLong ("EndTime",0);
        // The key is suffixed with the widget id, matching what WidgetConfigActivity writes;
        // widget 7 reads "WidgetTextColor7" and falls back to black if it was never configured.
        int iTextColor = pref.getInt ("WidgetTextColor" + appWidgetId, Color.BLACK);
        //Set color
        remoteViews.setTextColor (R.id.tvInTime, iTextColor);
        remoteViews.setTextColor (R.id.tvStatus, iTextColor);
        //Set text and icon as per ClockIn
        final SimpleDateFormat format = new SimpleDateFormat ("HH:mm", Locale.getDefault());
        if (bClockIn)
        {
            // Formats epoch milliseconds as local 24-hour time, so a start at 8:05 in the morning
            // shows "08:05".
            remoteViews.setTextViewText (R.id.tvInTime, format.format(lStartTime));
            remoteViews.setTextViewText (R.id.tvStatus, context.getString (R.string.StateIn));
            remoteViews.setTextViewText (R.id.buttonClock, context.getString (R.string.ClockOut));
            remoteViews.setTextColor (R.id.buttonClock, Color.RED);
        }
        else
        {
            //Show last clockout if present
            if (lEndTime == 0)
                remoteViews.setTextViewText (R.id.tvInTime, "--:--");
            else
                remoteViews.setTextViewText (R.id.tvInTime, format.format(lEndTime));
            remoteViews.setTextViewText (R.id.tvStatus, context.getString (R.string.StateOut));
            remoteViews.setTextViewText (R.id.buttonClock, context.getString (R.string.ClockIn));
            // Green invites a clock in, while red (above) invites a clock out.
            remoteViews.setTextColor (R.id.buttonClock, Color.rgb (0, 192, 0));
        }

        // Create an Intent to launch MainActivity
        //Picture or frame should start program
        Intent intent = new Intent (context, MainActivity.class);
        // Request code 1 keeps this PendingIntent distinct from the broadcast one with code 0;
        // FLAG_UPDATE_CURRENT reuses a matching existing one instead of stacking copies.
        PendingIntent pendingIntent = PendingIntent.getActivity (context, 1,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent (R.id.imageView, pendingIntent);
        remoteViews.setOnClickPendingIntent (R.id.widgetLayout, pendingIntent);
        //Clock in/out button should send broadcast to clock
        intent = new Intent (context, BcastReceiver.class);
        // The intent names its target class explicitly, and the action string is what the receiver
        // sees for a button tap.
        intent.setAction ("ch.rzi.timeclock.widgetbutton");
        pendingIntent = PendingIntent.getBroadcast (context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent (R.id.buttonClock, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget (appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        //An array of app widget IDs that need updates
        for (int appWidgetId : appWidgetIds)
            updateAppWidget (context, appWidgetManager, appWidgetId);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super keeps AppWidgetProvider's dispatch, so system update broadcasts still
        // reach onUpdate.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        // getAction can return null for an intent without an action, so it is checked before
        // comparing.
        if (action != null)
        {
            if (action.equals (CLOCKED))
            {
                // Update this widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (context);
                // The CLOCKED broadcast carries no widget ids, so every placed instance of this
                // provider is looked up and redrawn.
                int[] WidgetIds = appWidgetManager.getAppWidgetIds (new ComponentName (context, WidgetLarge.class));
                //Actually update those widgets
                for (int appWidgetId : WidgetIds)
                    updateAppWidget (context, appWidgetManager, appWidgetId);
            }
        }
    }
}
