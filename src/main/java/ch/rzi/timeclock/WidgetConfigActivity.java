package ch.rzi.timeclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;

//Activity that configures the widget
public class WidgetConfigActivity extends Activity
{
    private static final String TAG = "WidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        final SharedPreferences pref = getSharedPreferences ("TimeClock", Context.MODE_PRIVATE);

        //Use selected theme
        if (pref.getString ("DarkTheme", "false").equals ("true"))
        {
            getApplication().setTheme (R.style.DarkTheme);
            this.setTheme (R.style.DarkTheme);
        }
        else
        {
            getApplication().setTheme (R.style.LightTheme);
            this.setTheme (R.style.LightTheme);
        }

        setContentView (R.layout.activity_widgetconfig);

        //When OK is clicked, update widget with selected color and exit
        View.OnClickListener OkListener = new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                //Determine which color has been selected (by id)
                int ColorID = 0;
                if (v.getId() == R.id.buttonOK)
                {
                    //Determine color from spinner
                    Spinner spinnerColor = findViewById (R.id.spinnerColor);
                    Log.d (TAG, "SpinnerID " + spinnerColor.getSelectedItemId());
                    // The cases follow the order of the spinner entries. Any id above 7 falls
                    // through to black.
                    switch ((int)spinnerColor.getSelectedItemId())
                    {
                    case 0:     //White
                        ColorID = Color.WHITE;
                        break;

                    case 1:     //Yellow
                        ColorID = Color.YELLOW;
                        break;

                    case 2:     //Gray
                        ColorID = Color.GRAY;
                        break;

                    case 3:     //Lightgray
                        ColorID = Color.LTGRAY;
                        break;

                    case 4:     //Darkgray
                        ColorID = Color.DKGRAY;
                        break;

                    case 5:     //Blue
                        ColorID = Color.BLUE;
                        break;

                    case 6:     //Cyan
                        ColorID = Color.CYAN;
                        break;

                    case 7:     //Magenta
                        ColorID = Color.MAGENTA;
                        break;

                    default:    //Black
                        ColorID = Color.BLACK;
                        break;
                    }
                }
                else
                    ColorID = Color.BLACK; //Just in case


                //Determine which widget is being edited
                Bundle extras = getIntent().getExtras();
                int mAppWidgetId = 0;
                if (extras != null)
                {
                    //get the Appwidget Id
                    mAppWidgetId = extras.getInt (AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                    // Without a valid widget id nothing is saved, and the result stays
                    // RESULT_CANCELED from onCreate.
                    if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    {
                        //Save the selected color to the shared preferences, retrieve in each widget update
                        SharedPreferences.Editor editor = pref.edit();
                        // The key is per widget id. WidgetLarge reads it back on every full
                        // update, so the colour survives later refreshes.
                        editor.putInt ("WidgetTextColor" + mAppWidgetId, ColorID);
                        editor.apply();

                        //show new color immediately
                        //New remoteviews
                        final RemoteViews remoteViews = new RemoteViews (getPackageName(), R.layout.widget_large);
                        //Set color
                        remoteViews.setTextColor (R.id.tvInTime, ColorID);
                        remoteViews.setTextColor (R.id.tvStatus, ColorID);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (WidgetConfigActivity.this);
                        //Update ONLY the color, don't refresh other controls
                        appWidgetManager.partiallyUpdateAppWidget (mAppWidgetId, remoteViews);

                        Intent resultValue = new Intent();
                        resultValue.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        setResult (RESULT_OK, resultValue);
                    }
                }
                // Finishes in every case. RESULT_OK is set only after the colour has been saved
                // and applied.
                finish();
            }
        };

        //Set onclick handlers
        findViewById (R.id.buttonOK).setOnClickListener (OkListener);

        //Default result if the activity is left without confirming
        setResult (RESULT_CANCELED);
    }
}
