/*
 * Drives MainActivity through Robolectric as a user would and checks the readouts, dialogs,
 * clipboard, started intents and analytics log. launch() gives the device its three sensors and
 * calls start(), which keeps the controller and activity in fields that send, text, fix and the
 * tests then use. Sensor values reach the app through the shadow SensorManager, GPS fixes through
 * the shadow LocationManager, and analytics events are read back from the log the
 * FirebaseAnalytics stub writes. Tests that launch twice check that choices saved by the first
 * activity are read by the second.
 */
package cn.alderio.kingcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import cn.alderio.kingcompass.widget.CalibrationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Each job of the app, driven from the launcher activity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Fixes the default locale so numbers use a dot and the speed unit defaults to mph, as the
        // expected texts assume.
        Locale.setDefault(Locale.US);
    }

    /** Starts the launcher activity on a device with the three sensors, as a phone has them. */
    private MainActivity launch() {
        // Tests that call launch() twice reuse the same SensorManager, so each type is added only
        // while it has no default sensor.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // test sees it as it is after launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Builds one event for the type's default sensor, with the given values and a fixed timestamp
     * of 1, and passes it to the shadow SensorManager's registered listeners.
     */
    private void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects, in order, the messages the FirebaseAnalytics stub logged: each is the event name
     * followed by space-separated key=value pairs, as in apply_skin content=blue.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** Launches with location granted and GPS on, and gives the app's Geocoder one address. */
    private void launchWithLocation() {
        // Permissions and the GPS provider are set before launch() so they already hold while the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        Address address = new Address(Locale.US);
        address.setThoroughfare("Main St");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        // The Geocoder sits in the activity's settings object, which exists only after launch; its
        // shadow then returns this one address for every reverse lookup.
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "settings"), "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
    }

    /**
     * Speed is 10 m/s, which reads 22.37 mph (10 / 0.44704), 36.00 km/h or 10.00 m/s depending on
     * the chosen unit; altitude reads 50.0 m.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(50);
        location.setSpeed(10);
        // Updates come at most once a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Runs the main looper's pending work so whatever the update posted has reached the views
        // when fix() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives null when nothing has been copied, which the copy tests assert before a fix.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void startShowsTheDialAndCalibrationOnFirstLaunchOnly() {
        // The first launch shows the calibration guide; this is remembered, so the second launch
        // in the same test shows none.
        launch();
        assertNotNull(activity.findViewById(R.id.compass_view));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CalibrationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Clears the latest dialog so the null check below sees only dialogs from the second
        // launch.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithoutSensorsWarnsAndLogs() {
        start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_dont_work),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.okay), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog ignores back and stays showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertTrue(events().contains("app_dont_work_properly"));
    }

    @Test
    public void headingTurnsTheDial() {
        launch();
        // Flat, with magnetic north 45° to the left of the top edge: the phone points north-east.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        send(Sensor.TYPE_MAGNETIC_FIELD, -20, 20, -40);
        assertEquals("45° NE", text(R.id.degree_tv));
        // The dial turns against the heading, so 45° gives a rotation of -45; the 0.5° tolerance
        // covers float error.
        assertEquals(-45f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.compass_view), "rotateDegree"), 0.5f);
    }

    @Test
    public void fieldStrengthIsTheSmoothedLength() {
        launch();
        // The raw vector's length is 500 (a 3-4-5 triangle), yet after one event the readout is 50
        // µT: it shows the smoothed value, not the raw length.
        send(Sensor.TYPE_MAGNETIC_FIELD, 300, 400, 0);
        assertEquals("50 µT", text(R.id.strength_tv));
    }

    @Test
    public void accuracyShowsEachStatus() {
        launch();
        int[] statuses = {SensorManager.SENSOR_STATUS_ACCURACY_HIGH, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM,
                SensorManager.SENSOR_STATUS_ACCURACY_LOW, SensorManager.SENSOR_STATUS_UNRELIABLE, 42};
        int[] texts = {R.string.accuracy_high, R.string.accuracy_medium, R.string.accuracy_low,
                R.string.accuracy_unreliable, R.string.accuracy_unreliable};
        for (int i = 0; i < statuses.length; i++) {
            // Accuracy is delivered by calling each registered listener directly, with the
            // magnetometer as the sensor.
            for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
                listener.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), statuses[i]);
            }
            assertEquals(app.getString(texts[i]), text(R.id.accuracy_tv));
        }
    }

    @Test
    public void pressureIsRoundedHectopascals() {
        launch();
        send(Sensor.TYPE_PRESSURE, 1013.6f);
        // 1013.6 rounds up to 1014; after pause the next value, 990, no longer reaches the
        // activity and the readout keeps 1014.
        assertEquals("1014 hPa", text(R.id.pressure_tv));
        controller.pause();
        send(Sensor.TYPE_PRESSURE, 990f);
        assertEquals("1014 hPa", text(R.id.pressure_tv));
    }

    @Test
    public void positionReachesTheReadoutsAlsoAfterPauseAndResume() {
        launchWithLocation();
        fix(12.5, -0.25);
        // 12.5° is 12° and 0.5 × 60 = 30 minutes; a negative longitude shows without sign as W, so
        // -0.25 reads 0°15'.
        assertEquals("12°30'0.0\" N", text(R.id.latitude_tv));
        assertEquals("0°15'0.0\" W", text(R.id.longitude_tv));
        assertEquals("50.0 m", text(R.id.altitude_tv));
        assertEquals("22.37 mph", text(R.id.speed_tv));
        // The address joins thoroughfare, locality, sub-admin area and admin area with commas; the
        // missing sub-admin area leaves an empty field.
        assertEquals("Main St,Springfield,,IL", text(R.id.address_tv));

        // After a full pause, stop, restart cycle the next fix must still reach the readouts:
        // negative latitude as S, positive longitude as E.
        controller.pause().stop().restart().start().resume();
        fix(-33.5, 151.25);
        assertEquals("33°30'0.0\" S", text(R.id.latitude_tv));
        assertEquals("151°15'0.0\" E", text(R.id.longitude_tv));
    }

    /** A device without a geocoding backend, whose Geocoder returns null. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithoutBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderWithoutBackend.class)
    public void positionWithoutAGeocoderBackendLeavesTheAddressEmpty() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        fix(12.5, -0.25);
        assertEquals("12°30'0.0\" N", text(R.id.latitude_tv));
        // With no address list the address readout stays empty while the coordinates still show.
        assertEquals("", text(R.id.address_tv));
    }

    @Test
    public void coordinateFormatTogglesAndIsKept() {
        launchWithLocation();
        fix(12.5, -0.25);
        // A click on either coordinate switches both to decimal degrees with four places: 12.5
        // reads 12.5000 N.
        activity.findViewById(R.id.latitude_tv).performClick();
        assertEquals("12.5000 N", text(R.id.latitude_tv));
        assertEquals("0.2500 W", text(R.id.longitude_tv));

        // The second launch reads the saved format; a click on longitude then switches both back
        // to degrees, minutes and seconds.
        launchWithLocation();
        fix(12.5, -0.25);
        assertEquals("12.5000 N", text(R.id.latitude_tv));
        activity.findViewById(R.id.longitude_tv).performClick();
        assertEquals("12°30'0.0\" N", text(R.id.latitude_tv));
    }

    @Test
    public void speedUnitCyclesAndIsKept() {
        launchWithLocation();
        fix(12.5, -0.25);
        // Each click moves to the next unit: mph, then m/s, then km/h, where 10 m/s × 3.6 = 36.00
        // km/h.
        activity.findViewById(R.id.speed_tv).performClick();
        assertEquals("10.00 m/s", text(R.id.speed_tv));
        activity.findViewById(R.id.speed_tv).performClick();
        assertEquals("36.00 km/h", text(R.id.speed_tv));

        launchWithLocation();
        fix(12.5, -0.25);
        assertEquals("36.00 km/h", text(R.id.speed_tv));
    }

    @Test
    public void copyPutsTextOnTheClipboard() {
        launchWithLocation();
        fix(12.5, -0.25);
        activity.findViewById(R.id.address_tv).performClick();
        assertEquals("Main St,Springfield,,IL", clipboard());
        assertEquals(app.getString(R.string.content_has_been_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyOfAPositionFieldNeedsAFixAndJoinsTheFields() {
        launchWithLocation();
        // Without a fix a long click copies nothing and shows no toast.
        activity.findViewById(R.id.speed_tv).performLongClick();
        assertNull(clipboard());
        assertNull(ShadowToast.getLatestToast());

        fix(12.5, -0.25);
        // With a fix, a long click on any position field copies latitude, longitude, altitude and
        // speed joined by commas.
        activity.findViewById(R.id.altitude_tv).performLongClick();
        assertEquals("12°30'0.0\" N,0°15'0.0\" W,50.0 m,22.37 mph", clipboard());
    }

    @Test
    public void calibrationGuideShowsTheGifAndOkCloses() {
        launch();
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.accuracy_tv).performClick();
        CalibrationDialog dialog = (CalibrationDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView guide = dialog.findViewById(R.id.guide_iv);
        // The guide's drawable appears later, so the clock is moved in 50 ms steps, at most 100
        // times (5 s), until it is set.
        for (int i = 0; i < 100 && guide.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(guide.getDrawable());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void skinButtonRestartsWithTheNextSkin() {
        launch();
        // From the default skin each click goes to the next: blue, green, purple, then default
        // again; the three light skins draw dark labels, the default white.
        String[] names = {"blue", "green", "purple", "default"};
        int[] labelColors = {0xFF212121, 0xFF212121, 0xFF212121, 0xFFFFFFFF};
        for (int i = 0; i < names.length; i++) {
            activity.findViewById(R.id.btn_skin).performClick();
            // The skin button finishes this activity and starts MainActivity again; start()
            // launches that intent as the next activity, as the system would.
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            start(next);
            assertEquals("apply_skin content=" + names[i], events().get(events().size() - 1));
            assertEquals(labelColors[i], (int) ReflectionHelpers.getField(activity.findViewById(R.id.compass_view), "labelColor"));
        }
    }

    @Test
    public void shareOpensAChooserForTheLink() {
        launch();
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=cn.alderio.kingcompass", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AlertDialog openRating() {
        launch();
        activity.findViewById(R.id.btn_like).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private float rating(AlertDialog dialog) {
        return ((AppCompatRatingBar) dialog.findViewById(R.id.rating_bar)).getRating();
    }

    @Test
    public void rateFillsTheStarsAndOpensTheMarket() {
        AlertDialog dialog = openRating();
        assertEquals(0f, rating(dialog), 0f);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // The stars start empty and fill to 5 within 1200 ms of clock time.
        assertEquals(5f, rating(dialog), 0f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so anything the click posted has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=cn.alderio.kingcompass", market.getDataString());
    }

    @Test
    public void laterOrDismissStopsTheFill() {
        AlertDialog dialog = openRating();
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        // Later, pressed 750 ms into the fill, leaves the bar at 5.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(5f, rating(dialog), 0f);

        dialog = openRating();
        // Dismissing at once stops the fill: after 1200 ms the stars are still 0.
        dialog.dismiss();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(0f, rating(dialog), 0f);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());

        // The app reads the wall clock: the first press is moved 2.5 s back.
        ReflectionHelpers.setField(activity, "lastBackPressTime", System.currentTimeMillis() - 2500);
        // After 2.5 s the earlier press no longer counts, so this press acts as a first press
        // again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonEventsReachAnalytics() {
        launch();
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.btn_setting).performClick();
        activity.findViewById(R.id.btn_share).performClick();
        activity.findViewById(R.id.btn_like).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The order is fixed: share logs share_success before share_btn_click, and the rating
        // dialog's positive button adds rating_success after rating_btn_click.
        assertEquals(List.of("setting_btn_click", "share_success", "share_btn_click", "rating_btn_click", "rating_success"),
                events());
    }
}
