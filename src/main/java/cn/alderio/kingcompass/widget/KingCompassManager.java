package cn.alderio.kingcompass.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * King Compass Core.
 * <p>
 * It should be used with {@link KingCompassView}.
 */
public class KingCompassManager implements SensorEventListener, LifecycleObserver {
    private Context context;
    private Lifecycle lifecycle;

    /**
     * getDefaultSensor returns null when the device lacks the sensor. Check hasAccelerometer() and
     * hasMagnetometer() before relying on readings.
     */
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private OrientationListener listener;
    /**
     * Smoothed vectors start at zero, so getRotationMatrix fails and no azimuth is reported until
     * both sensors have delivered data.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    /**
     * These are 4x4 matrices; getRotationMatrix and getOrientation accept this size as well as
     * 3x3.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientationAngles = new float[3];

    /**
     * The KingCompassManager observes the lifecycle of the Activity or the Fragment,
     * and stops observing it when the lifecycle is destroyed.
     */
    public KingCompassManager(Context context, Lifecycle lifecycle) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        this.context = context;
        this.lifecycle = lifecycle;
        // Registering here makes onResume, onPause and onDestroy follow the owner's lifecycle, so
        // nothing else has to start or stop the sensors.
        this.lifecycle.addObserver(this);
    }

    /**
     * Whether the device has a built-in magnetometer.
     *
     * @return true if a magnetometer is present.
     */
    public boolean hasMagnetometer() {
        return this.magnetometer != null;
    }

    /**
     * Whether the device has a built-in accelerometer.
     *
     * @return true if a accelerometer is present.
     */
    public boolean hasAccelerometer() {
        return this.accelerometer != null;
    }

    /**
     * Set the listener
     *
     * @param listener receives orientation updates, may be null
     */
    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Registration is repeated on every resume and undone in onPause. SENSOR_DELAY_GAME gives
        // frequent updates for smooth dial rotation.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Removes this listener from both sensors at once.
        sensorManager.unregisterListener(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // ON_PAUSE, which comes before ON_DESTROY, already released the sensors. This only
        // detaches from the lifecycle.
        lifecycle.removeObserver(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each event updates only its own sensor's smoothed vector. The orientation is then
        // recomputed from the latest pair.
        int sensorType = event.sensor.getType();

        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                lowPassFilter(event.values, accelerometerValues);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                lowPassFilter(event.values, magnetometerValues);
                if (listener != null) {
                    // Reports the smoothed field, not the raw event values.
                    listener.onMagneticFieldChanged(magnetometerValues[0], magnetometerValues[1], magnetometerValues[2]);
                }
                break;
        }

        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues,
                magnetometerValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // getOrientation gives the azimuth in radians within [-π, π]. After negation the
            // listener receives degrees in [-180, 180]; for example, -π/2 becomes 90.
            if (listener != null) {
                // orientationAngles[0] is the angle of rotation around -z axis, converted to degrees.
                listener.onAzimuthChanged(-orientationAngles[0] * 57.29578f);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (listener != null) {
            // Forwarded unchanged; accuracy is one of the SensorManager.SENSOR_STATUS_* values.
            listener.onSensorAccuracyChanged(sensor, accuracy);
        }
    }

    /*
     * time smoothing constant for low-pass filter
     * 0 < alpha < 1 ; a smaller value basically means more smoothing
     */
    private float ALPHA = 0.1f;

    /**
     * Smooths sensor data with a low-pass filter.
     */
    private float[] lowPassFilter(float[] input, float[] output) {
        // Filters in place: output keeps the running value between events. input must not be
        // longer than output, which has 3 elements.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            // Moves 10% of the way toward the new sample. For example, output 0 and input 10 give
            // 1.0, then 1.9 on the next event.
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Receives azimuth, magnetic field and accuracy updates.
     */
    public interface OrientationListener {
        void onAzimuthChanged(float azimuth);

        void onMagneticFieldChanged(float x, float y, float z);

        void onSensorAccuracyChanged(Sensor sensor, int accuracy);
    }
}
