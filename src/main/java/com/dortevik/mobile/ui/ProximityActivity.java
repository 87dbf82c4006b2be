package com.dortevik.mobile.ui;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.dortevik.mobile.utilities.OomaLog;

/**
 * abstract functionality to turning off screen on close-distance (near handset case) to face
 */
public abstract class ProximityActivity extends BaseActivity implements SensorEventListener {
    protected boolean mIsProximityActive, mIsSensorRegistered;
    private SensorManager sensorManager;
    private Sensor sensor;

    // wake lock that turns the screen off while the proximity sensor is covered
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // proximity object setup
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Used when the reflective lookup below fails.
        int field = 0x00000020; // int is PROXIMITY_SCREEN_OFF_WAKE_LOCK;

        // get the proximity param and its value
        try {
            // This looks the field up on Class, not PowerManager, so the lookup fails, is logged
            // and the fallback value is kept.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(
                null);
        } catch (Throwable ignored) {
            OomaLog.e("Cannot get proximity setting");
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(field, getLocalClassName());
    }

    protected void registerSensor() {
        // Both the lock and the listener are tied to the lock not yet being held, which keeps
        // repeated calls from acquiring twice.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
            // With no proximity sensor the lock is still held, but mIsProximityActive is never
            // updated.
            if (sensor != null) {
                // register listener with NORMAL delay
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                mIsSensorRegistered = true;

            }
        }
    }

    @SuppressLint("NewApi")
    protected void unregisterSensor() {
        // Does nothing unless the lock is held, so the listener stays registered only as long as
        // the lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            // relieve the wake lock
            mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            if (sensor != null) {
                // unregister the sensor listener
                sensorManager.unregisterListener(this, sensor);
                mIsSensorRegistered = false;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // a distance below the sensor's maximum range means something is near the sensor
        mIsProximityActive = event.values[0] < event.sensor.getMaximumRange();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
