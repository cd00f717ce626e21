/*
 * Turns accelerometer readings into shake callbacks. The constructor looks up the sensor service
 * and its default accelerometer, start() and stop() register and unregister this object with it,
 * and onSensorChanged() reduces each reading to one acceleration magnitude in g. A reading above
 * the threshold is reported unless it falls within the slop window after the last reported shake,
 * which mShakeTimestamp tracks between events.
 */
package com.zaltaza.camera.smile.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zaltaza.camera.smile.utils.LogUtils;

public class MovementDetector implements SensorEventListener {
    protected final String TAG = LogUtils.makeLogTag(MovementDetector.class);

    /**
     * Milliseconds after a reported shake during which further readings above the threshold are
     * dropped.
     */
    private static final int SHAKE_SLOP_TIME_MS = 250;
    /**
     * At rest the magnitude is about 1.0 g, so a reading needs about 10% more than gravity to
     * count.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 1.1F;

    private Listener mListener;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Time of the last reported shake; it starts at 0, so the first reading above the threshold
     * always passes the slop check.
     */
    private long mShakeTimestamp;

    public MovementDetector(Context context, Listener listener) {
        this.mListener = listener;

        // If the lookup throws, both fields become null and start() and stop() then do nothing,
        // since they check mSensorManager.
        try {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } catch (Exception e) {
            mSensorManager = null;
            mAccelerometer = null;
            LogUtils.LOGE(TAG, "Error during create sensor", e);
        }
    }

    public interface Listener {
        /**
         * Called when a shake event has been detected.
         * @param acceleration measured acceleration magnitude in units of g
         */
        void onShake(float acceleration);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void start() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With no listener, readings are skipped entirely and the timestamp is not updated.
        if (mListener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Acceleration magnitude in units of g: about 1.0 at rest
            // and about 0.0 in free fall.
            float netAcceleration =
                    (x / SensorManager.GRAVITY_EARTH) * (x / SensorManager.GRAVITY_EARTH) +
                    (y / SensorManager.GRAVITY_EARTH) * (y / SensorManager.GRAVITY_EARTH) +
                    (z / SensorManager.GRAVITY_EARTH) * (z / SensorManager.GRAVITY_EARTH);

            // For example, x = 0, y = 0 and z = 1.2 × GRAVITY_EARTH give a sum of 1.44 and a
            // magnitude of 1.2, which exceeds 1.1 and counts as a shake.
            netAcceleration = (float) Math.sqrt(netAcceleration);
            if (netAcceleration > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();

                // ignore clustering shake events
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }
                mShakeTimestamp = now;
                mListener.onShake(netAcceleration);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
