/*
 * Runs the nested Robolectric class Screen through JUnitCore, prints each failure's stack trace
 * and ends the JVM with status 0 or 1. Screen.show registers a document folder first and then
 * starts the app's launcher activity through its full lifecycle. It prints the texts of the main
 * screen's views and its visible record rows. Last, it draws the window's decor view into a bitmap
 * and saves it as a PNG.
 */
package ch.rzi.timeclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static ch.rzi.timeclock.AppHelper.text;

/**
 * The start command (README): runs the app in its host, Robolectric. It starts the launcher
 * activity that the manifest names, prints what the main screen shows and writes
 * target/main-screen.png.
 */
public class Start {

    public static void main(String[] args) {
        // runClasses honours Screen's RunWith annotation, so Robolectric builds the Android
        // environment even though main is a plain JVM entry point.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // System.exit ends the JVM whatever threads the runner left, and the status lets a calling
        // script tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes root.draw produce real pixels, which the saved PNG depends on.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The provider is registered before the activity is built, so it is already in place
            // while the activity is created.
            FolderDocumentsProvider.register(new File("target/documents"));   // the system's document storage
            // getLaunchIntentForPackage returns null when no launcher activity is declared, and
            // the next line would then throw NullPointerException.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives create, start, resume and visible, so the views are attached and laid
            // out before they are read.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            AppHelper.settle();

            System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
            print(activity.findViewById(R.id.tvHours), "timer");
            print(activity.findViewById(R.id.tvInTime), "since");
            print(activity.findViewById(R.id.buttonClock), "button");
            print(activity.findViewById(R.id.buttonClockAt), "button");
            System.out.println("period: " + ((android.widget.Spinner) activity.findViewById(R.id.spinnerSelectView)).getSelectedItem());
            // An empty label prints the view's text alone, because print then leaves out the ": "
            // separator.
            print(activity.findViewById(R.id.tvTotalText), "");
            print(activity.findViewById(R.id.tvTotalHours), "total");
            ListView list = activity.findViewById(R.id.listClockRecords);
            System.out.println("records: " + list.getCount());
            // getChildCount counts only the rows the ListView has built for its visible area, so
            // rows past the screen are counted on the line above but not printed here.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.textDate) + " | " + text(row, R.id.textTime) + " | " + text(row, R.id.textTotal));
            }

            View root = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view; a zero width or height would make
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            // try-with-resources closes the stream even if compress throws; PNG is lossless, so
            // the quality value 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        }

        /**
         * The cast works for the buttons too, since Button extends TextView; any other view type
         * would throw ClassCastException.
         */
        private static void print(View view, String label) {
            System.out.println(label + (label.isEmpty() ? "" : ": ") + ((TextView) view).getText());
        }
    }
}
