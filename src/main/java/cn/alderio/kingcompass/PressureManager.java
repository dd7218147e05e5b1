/*
 * Reads the barometer and hands each reading to a single listener, tying sensor registration to a
 * Lifecycle. The manager observes the lifecycle from construction, registers on resume,
 * unregisters on pause and removes itself on destroy. On devices without a pressure sensor,
 * registration is skipped and the listener is never called.
 */
package cn.alderio.kingcompass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class PressureManager implements SensorEventListener, LifecycleObserver {

    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;
    private Lifecycle lifecycle;
    private PressureListener listener;

    public PressureManager(Context context, Lifecycle lifecycle) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no pressure sensor; onResume checks for this.
        this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        this.context = context;
        this.lifecycle = lifecycle;
        this.lifecycle.addObserver(this);

    }

    /**
     * Readings that arrive while no listener is set are dropped.
     */
    public void setListener(PressureListener listener) {
        this.listener = listener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        lifecycle.removeObserver(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
            if (listener != null) {
                // For the pressure sensor, values[0] is atmospheric pressure in hPa.
                listener.onPressureChanged(event.values[0]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface PressureListener {
        void onPressureChanged(float pressure);
    }

}
