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

//Medium widget: clock button without times
public class WidgetMedium extends AppWidgetProvider
{
    /**
     * Same action string as WidgetLarge, so one broadcast updates both sizes.
     */
    public static final String CLOCKED = "ch.rzi.timeclock.CLOCKED";

    //Update single widget
    private void updateAppWidget (Context context, final AppWidgetManager appWidgetManager, final int appWidgetId)
    {
        final SharedPreferences pref = context.getSharedPreferences ("TimeClock", Context.MODE_PRIVATE);

        // Construct the RemoteViews object
        RemoteViews remoteViews;
        // The dark or light layout is chosen on every update, so a theme change shows up at the
        // next refresh.
        if (pref.getString ("DarkTheme", "false").equals ("true"))
            remoteViews = new RemoteViews (context.getPackageName(), R.layout.widget_medium_dark);
        else
            remoteViews = new RemoteViews (context.getPackageName(), R.layout.widget_medium);
        //Text is based on ClockIn
        boolean bClockIn = pref.getBoolean ("ClockIn", false);

        //Set text and icon as per ClockIn
        if (bClockIn)
        {
            // This widget shows no times, and the per-widget text colour is not applied here. Only
            // the button label and colour follow ClockIn.
            remoteViews.setTextViewText (R.id.buttonClock, context.getString (R.string.ClockOut2Line));
            remoteViews.setTextColor (R.id.buttonClock, Color.RED);
        }
        else
        {
            remoteViews.setTextViewText (R.id.buttonClock, context.getString (R.string.ClockIn2Line));
            remoteViews.setTextColor (R.id.buttonClock, Color.rgb (0, 192, 0));
        }

        // Create an Intent to launch MainActivity
        //Picture or frame should start program
        Intent intent = new Intent (context, MainActivity.class);
        // FLAG_IMMUTABLE is required on Android 12 and later. Request code 1 keeps this separate
        // from the button's broadcast intent.
        PendingIntent pendingIntent = PendingIntent.getActivity (context, 1,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent (R.id.imageView, pendingIntent);
        remoteViews.setOnClickPendingIntent (R.id.widgetLayout, pendingIntent);
        //Clock in/out button should send broadcast to clock
        intent = new Intent (context, BcastReceiver.class);
        intent.setAction ("ch.rzi.timeclock.widgetbutton");
        pendingIntent = PendingIntent.getBroadcast (context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent (R.id.buttonClock, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget (appWidgetId, remoteViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds)
            updateAppWidget (context, appWidgetManager, appWidgetId);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the standard widget broadcasts routed to onUpdate.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals (CLOCKED))
            {
                // Update this widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (context);
                // Updates every placed medium widget. An empty array does nothing.
                int[] WidgetIds = appWidgetManager.getAppWidgetIds (new ComponentName (context, WidgetMedium.class));
                //Actually update those widgets
                for (int appWidgetId : WidgetIds)
                    updateAppWidget (context, appWidgetManager, appWidgetId);
            }
        }
    }
}
