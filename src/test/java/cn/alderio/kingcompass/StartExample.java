/*
 * Starts the app as on a phone and reports its first screen: the launcher class is found through
 * the manifest's launch intent, the view trees of the activity window and of any showing dialog
 * are printed depth first, and the activity window alone is drawn into a PNG. Native graphics mode
 * makes the draw produce real pixels.
 */
package cn.alderio.kingcompass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the phone here. This does the phone's part only: it gives the device
 * an accelerometer, a magnetometer and a barometer, starts the manifest's launcher activity,
 * prints the texts on screen and writes the window to target/main-screen.png. Its name keeps it
 * out of the normal test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without these three the app takes its no-sensor path, as MainActivityTest's warning test
        // shows.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the intent's component, so this class never refers to
        // MainActivity itself.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window, outside the activity's decor view, so its texts are printed
        // separately and it does not appear in the PNG.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen: target/main-screen.png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            // Buttons are TextViews and print too; views with no id print with an empty name
            // before the colon, and views that are neither kind are skipped.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
