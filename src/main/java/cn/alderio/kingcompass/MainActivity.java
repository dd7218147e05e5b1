/*
 * Drives the compass screen: it picks a theme and layout from stored settings, binds the views,
 * and wires the sensor managers, a location fragment and the click handlers to them. Heading and
 * magnetic strength come from KingCompassManager and pressure from PressureManager. Fixes arrive
 * from LocationFragment through onLocation, which moves to the UI thread before it updates
 * coordinates, altitude, speed and a reverse-geocoded address. The latest latitude, longitude and
 * speed are cached, so switching coordinate or speed formats redraws without waiting for a new
 * fix. onCreate must call applyTheme before bindViews, because setContentView happens inside
 * applyTheme.
 */
package cn.alderio.kingcompass;

import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;

import cn.alderio.kingcompass.statistics.StatisticsManager;
import cn.alderio.kingcompass.utils.AngleFormatter;
import cn.alderio.kingcompass.utils.MarketUtils;
import cn.alderio.kingcompass.widget.CalibrationDialog;
import cn.alderio.kingcompass.widget.KingCompassManager;
import cn.alderio.kingcompass.widget.KingCompassView;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements LocationFragment.LocationCallback {

    /**
     * Starting at zero makes the first back press always show the toast, since the current time
     * minus zero is far above 2000 ms.
     */
    private long lastBackPressTime = 0;
    private KingCompassView compassView;
    private TextView degreeText;
    private TextView strengthText;
    private TextView accuracyText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView pressureText;
    private TextView altitudeText;
    private TextView speedText;
    private TextView addressText;
    private KingCompassManager compassManager;
    private PressureManager pressureManager;
    private SettingsViewModel settings;

    /**
     * These stay 0.0 until the first fix arrives, so toggling the coordinate mode before then
     * shows zero with the south and west labels.
     */
    private double latitude;
    private double longitude;
    private float speed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that reads ApplicationHolder.getContext.
        ApplicationHolder.initialize(this);
        // Built directly with new, so each activity instance gets its own copy and reloads
        // speedFormat from preferences.
        settings = new SettingsViewModel(getApplication());
        // Calls setContentView, so findViewById in bindViews only works after this.
        applyTheme();
        bindViews();
        setupListeners();
        initialState(savedInstanceState);
    }

    private void applyTheme() {
        // Indexes 1 to 3 use activity_main_light with a coloured theme; any other value, including
        // the default 0, uses activity_main.
        switch (settings.getThemeIndex()) {
            case 1:
                setTheme(R.style.AppTheme_LightBlue);
                setContentView(R.layout.activity_main_light);
                // The skin event is skipped on first launch; initialState clears that flag later
                // in this same onCreate, so later launches log it.
                if (!settings.isFirstLaunch()) {
                    StatisticsManager.getInstance().logEventWithContent("apply_skin", "blue");
                }
                break;
            case 2:
                setTheme(R.style.AppTheme_LightGreen);
                setContentView(R.layout.activity_main_light);
                if (!settings.isFirstLaunch()) {
                    StatisticsManager.getInstance().logEventWithContent("apply_skin", "green");
                }
                break;
            case 3:
                setTheme(R.style.AppTheme_Purple);
                setContentView(R.layout.activity_main_light);
                if (!settings.isFirstLaunch()) {
                    StatisticsManager.getInstance().logEventWithContent("apply_skin", "purple");
                }
                break;
            default:
                setTheme(R.style.AppTheme);
                setContentView(R.layout.activity_main);
                if (!settings.isFirstLaunch()) {
                    StatisticsManager.getInstance().logEventWithContent("apply_skin", "default");
                }
                break;
        }
    }

    private void bindViews() {
        compassView = findViewById(R.id.compass_view);
        degreeText = findViewById(R.id.degree_tv);
        accuracyText = findViewById(R.id.accuracy_tv);
        strengthText = findViewById(R.id.strength_tv);
        pressureText = findViewById(R.id.pressure_tv);
        latitudeText = findViewById(R.id.latitude_tv);
        longitudeText = findViewById(R.id.longitude_tv);
        altitudeText = findViewById(R.id.altitude_tv);
        speedText = findViewById(R.id.speed_tv);
        addressText = findViewById(R.id.address_tv);
        compassManager = new KingCompassManager(this, getLifecycle());
        // PressureManager adds itself as a lifecycle observer, so its sensor registration follows
        // this activity's resume and pause.
        pressureManager = new PressureManager(this, getLifecycle());
    }

    private void setupListeners() {
        compassManager.setListener(new KingCompassManager.OrientationListener() {
            @Override
            public void onAzimuthChanged(float azimuth) {
                compassView.setRotateDegree(azimuth);
                degreeText.setText(compassView.getReadingDegree());
            }

            @Override
            public void onMagneticFieldChanged(float newX, float newY, float newZ) {
                // The field strength is the vector length, truncated to an int; for example (30,
                // 40, 0) gives 50.
                int mag = (int) Math.sqrt(newX * newX + newY * newY + newZ * newZ);
                strengthText.setText(String.format(getString(R.string.strength), mag));
            }

            @Override
            public void onSensorAccuracyChanged(Sensor sensor, int accuracy) {
                // Any other accuracy value leaves the previous text in place.
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        accuracyText.setText(R.string.accuracy_high);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        accuracyText.setText(R.string.accuracy_medium);
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                        accuracyText.setText(R.string.accuracy_low);
                        break;
                    case SensorManager.SENSOR_STATUS_UNRELIABLE:
                        accuracyText.setText(R.string.accuracy_unreliable);
                        break;
                }
            }
        });
        pressureManager.setListener(this::updatePressure);
        // A tap on accuracy opens the calibration dialog, a tap on either coordinate switches
        // between decimal and degree format, and a tap on speed cycles the unit.
        accuracyText.setOnClickListener(this::onAccuracyClick);
        longitudeText.setOnClickListener(this::onLongitudeClick);
        latitudeText.setOnClickListener(this::onLatitudeClick);
        speedText.setOnClickListener(this::onSpeedClick);
        addressText.setOnClickListener(this::copyViewText);

        // Long-pressing any of these copies text; copyViewText merges the position fields into one
        // line.
        addressText.setOnLongClickListener(this::copyViewText);
        accuracyText.setOnLongClickListener(this::copyViewText);
        longitudeText.setOnLongClickListener(this::copyViewText);
        latitudeText.setOnLongClickListener(this::copyViewText);
        altitudeText.setOnLongClickListener(this::copyViewText);
        speedText.setOnLongClickListener(this::copyViewText);

        findViewById(R.id.btn_share).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_like).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_setting).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_skin).setOnClickListener(this::onViewClicked);
    }

    private void updatePressure(float pressure) {
        // Math.round rounds half up, so 1013.5 becomes 1014.
        int roundedPressure = Math.round(pressure);
        pressureText.setText(String.format(getString(R.string.pressure), roundedPressure));
    }

    private void onAccuracyClick(@SuppressWarnings("unused") View view) {
        showSettingsDialog();
    }

    private void onLongitudeClick(@SuppressWarnings("unused") View view) {
        toggleLocationMode();
    }

    private void onLatitudeClick(@SuppressWarnings("unused") View view) {
        toggleLocationMode();
    }

    private void onSpeedClick(@SuppressWarnings("unused") View view) {
        cycleSpeedFormat();
    }

    private void initialState(Bundle savedInstanceState) {
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one, so two location listeners are never attached.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(new LocationFragment(), LocationFragment.class.getName())
                    .commit();
        }
        // The flag is cleared right after showing, so the calibration dialog appears automatically
        // only on the first launch.
        if (settings.isFirstLaunch()) {
            showSettingsDialog();
            settings.setFirstLaunch(false);
        }
        if (!compassManager.hasAccelerometer() || !compassManager.hasMagnetometer()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must press the button to dismiss the warning. It appears
            // on each creation while either sensor is missing.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(R.string.app_dont_work);
            alertDialogBuilder.setPositiveButton(R.string.okay, null);
            alertDialogBuilder.show();
            StatisticsManager.getInstance().logEvent("app_dont_work_properly");
        }
    }

    public void onViewClicked(View view) {

        switch (view.getId()) {
            case R.id.btn_like:
                showRatingDialog();
                StatisticsManager.getInstance().logEvent("rating_btn_click");
                break;
            case R.id.btn_setting:
                showSettingsDialog();
                StatisticsManager.getInstance().logEvent("setting_btn_click");
                break;
            case R.id.btn_share:
                shareApp();
                StatisticsManager.getInstance().logEvent("share_btn_click");
                break;
            // Saves the next theme and restarts the activity so applyTheme runs again with the new
            // style and layout. finish closes the old instance, and the fades replace the default
            // transition.
            case R.id.btn_skin:
                StatisticsManager.getInstance().logEvent("change_skin_btn_click");
                settings.nextTheme();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;

            default:
        }
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the store listing URL built from this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        StatisticsManager.getInstance().logEvent("share_success");
    }

    private void showRatingDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.rating_bar, null);
        AppCompatRatingBar ratingBar = dialogView.findViewById(R.id.rating_bar);
        // Display only; the animator sets the stars.
        ratingBar.setClickable(false);

        // Animates 0 to 1 over 500 ms, and updateRatingBar scales that to 0 to 5 stars; at 0.6 it
        // shows 3 stars.
        ValueAnimator ratingBarAnimator = ValueAnimator.ofFloat(0, 1);
        ratingBarAnimator.setDuration(500);
        ratingBarAnimator.addUpdateListener(animator -> updateRatingBar(ratingBar, animator));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle(R.string.rating_my_app);
        builder.setNegativeButton(R.string.later, (dialog, which) -> onLaterClicked(ratingBarAnimator, dialog, which));
        builder.setPositiveButton(R.string.okay, (dialog, which) -> onRateClicked(ratingBarAnimator, dialog, which));
        // A dialog is also dismissed after either button, so this cancel runs in every closing
        // path.
        builder.setOnDismissListener(dialog -> onRatingDismissed(ratingBarAnimator, dialog));
        builder.show();
        // The fill begins half a second after show is called.
        ratingBarAnimator.setStartDelay(500);
        ratingBarAnimator.start();
    }

    private static void updateRatingBar(AppCompatRatingBar ratingBar, ValueAnimator animator) {
        float rating = (float) animator.getAnimatedValue();
        ratingBar.setRating(rating * 5f);
    }

    private static void onLaterClicked(ValueAnimator animator, DialogInterface dialog, @SuppressWarnings("unused") int which) {
        // end() jumps to the final value, so the bar shows all five stars as the dialog closes.
        if (animator.isRunning()) {
            animator.end();
        }
    }

    private void onRateClicked(ValueAnimator animator, DialogInterface dialog, @SuppressWarnings("unused") int which) {
        if (animator.isRunning()) {
            animator.end();
        }
        MarketUtils.openMarket(this, getPackageName());
        StatisticsManager.getInstance().logEvent("rating_success");
    }

    private static void onRatingDismissed(ValueAnimator animator, @SuppressWarnings("unused") DialogInterface dialog) {
        // isStarted also covers the start-delay phase, where isRunning is still false.
        if (animator.isRunning() || animator.isStarted()) {
            animator.cancel();
        }
    }

    private void showSettingsDialog() {
        // Skin 0 uses the dark AppCompat alert style; the other skins use the light one, matching
        // the light layouts chosen in applyTheme.
        int theme = settings.getThemeIndex() == 0 ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert;
        CalibrationDialog dialog = new CalibrationDialog(this, theme);
        dialog.show();
    }

    private void toggleLocationMode() {
        if (settings.isFloatLocationMode()) {
            settings.setFloatLocationMode(false);
        } else {
            settings.setFloatLocationMode(true);
        }
        // Redraws from the cached coordinates, which also runs reverse geocoding again.
        updateCoordinates(latitude, longitude);
    }

    private void cycleSpeedFormat() {
        settings.nextSpeedFormat();
        // Uses the cached speed, so the unit changes right away without a new fix.
        speedText.setText(getString(R.string.speed, settings.formatSpeed(speed)));
    }

    private boolean copyViewText(View view) {
        if (view instanceof TextView) {
            // For views that are not position fields, their own text is what gets copied.
            String content = ((TextView) view).getText().toString();
            // Any of the position fields copies the combined position line
            if (view == latitudeText
                    || view == longitudeText
                    || view == altitudeText
                    || view == speedText) {
                String latitude = latitudeText.getText().toString();
                String longitude = longitudeText.getText().toString();
                String altitude = altitudeText.getText().toString();
                String speed = speedText.getText().toString();
                // Both coordinates are required. The result reads latitude,longitude, then
                // altitude and speed only when they are non-empty, so a missing altitude puts
                // speed directly after longitude.
                if (latitude.length() > 0
                        && longitude.length() > 0) {
                    content = latitude + "," + longitude;
                    if (altitude.length() > 0) {
                        content += "," + altitude;
                    }
                    if (speed.length() > 0) {
                        content += "," + speed;
                    }
                } else {
                    // Empty content copies nothing and shows no toast, yet the event is still
                    // reported as handled.
                    content = "";
                }

            }
            if (content.length() > 0) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(content);
                Toast.makeText(this, R.string.content_has_been_copied, Toast.LENGTH_SHORT).show();
            }
            // When used as a click listener this result is discarded; as a long-click listener,
            // true marks the press consumed.
            return true;
        }
        return false;
    }

    @Override
    public void onLocation(Location location) {
        if (location == null || settings == null) {
            return;
        }
        // The views are changed, so the work is posted to the UI thread; runOnUiThread runs it at
        // once when already on that thread.
        runOnUiThread(() -> updateLocation(location));
    }

    private void updateLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        updateCoordinates(latitude, longitude);

        // Altitude and speed keep their previous text when a fix lacks them.
        if (location.hasAltitude()) {
            altitudeText.setText(getString(R.string.altitude, location.getAltitude()));
        }

        if (location.hasSpeed()) {
            speed = location.getSpeed();
            speedText.setText(getString(R.string.speed, settings.formatSpeed(speed)));
        }
    }

    private void updateCoordinates(double latitude, double longitude) {
        // Float mode prints four decimals of the absolute value; for example latitude -33.86789
        // shows as south 33.8679.
        if (settings.isFloatLocationMode()) {
            // Only strictly positive values count as north or east, so exactly 0 is labelled south
            // or west.
            if (latitude > 0) {
                latitudeText.setText(getString(R.string.latitude_north,
                        String.format(Locale.getDefault(), "%.4f", latitude)));
            } else {
                latitudeText.setText(getString(R.string.latitude_south,
                        String.format(Locale.getDefault(), "%.4f", -latitude)));
            }

            if (longitude > 0) {
                longitudeText.setText(getString(R.string.longitude_east,
                        String.format(Locale.getDefault(), "%.4f", longitude)));
            } else {
                longitudeText.setText(getString(R.string.longitude_west,
                        String.format(Locale.getDefault(), "%.4f", -longitude)));
            }
        } else {
            // Degree mode formats the absolute value through AngleFormatter and picks the
            // hemisphere label the same way.
            if (latitude > 0) {
                latitudeText.setText(getString(R.string.latitude_north, AngleFormatter.formatDegrees(latitude)));
            } else {
                latitudeText.setText(getString(R.string.latitude_south, AngleFormatter.formatDegrees(-latitude)));
            }

            if (longitude > 0) {
                longitudeText.setText(getString(R.string.longitude_east, AngleFormatter.formatDegrees(longitude)));
            } else {
                longitudeText.setText(getString(R.string.longitude_west, AngleFormatter.formatDegrees(-longitude)));
            }
        }

        // A null result, meaning no match or an I/O failure, leaves the previously shown address
        // in place.
        Address address = settings.reverseGeocode(latitude, longitude);
        if (address != null) {
            addressText.setText(settings.formatAddress(address));
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. For example, a second press after 1.5 s exits, while
        // one after 2.5 s re-arms the timer and shows the toast again.
        if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }
}
