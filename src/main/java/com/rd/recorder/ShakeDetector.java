/*
 * Detects a shake from accelerometer readings and reports it once the device has settled. One
 * shared instance is kept: getInstance builds it on first use, and onPause unregisters it and
 * drops it so that the next getInstance creates a new one. startListening resets the state and
 * registers for sensor events. onSensorChanged then compares each reading with the one before,
 * treats a jump as movement, and calls the listener once readings have stayed still for more than
 * 500 ms after that movement.
 */
package com.rd.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;

class ShakeDetector implements SensorEventListener {
    private static ShakeDetector instance = null;
    private int lastX;
    private int lastY;
    private long lastShakeTime = 0;
    private int lastZ;
    private Sensor accelerometer;
    private OnShakeListener listener;
    private SensorManager sensorManager;
    boolean disabled = false;
    private Calendar calendar;
    /**
     * 0 means no reading has arrived yet, 1 means still and 2 means moving.
     */
    private int state = 0;
    boolean registered = false;
    /**
     * Set when movement stops, and cleared when the listener fires or the state is reset.
     */
    boolean pendingShake = false;
    private int sensitivity = 1;

    public interface OnShakeListener {
        void onShake();
    }

    private ShakeDetector(Context context) {
        if (context != null) {
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public static ShakeDetector getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing detector.
        if (instance == null) {
            instance = new ShakeDetector(context);
        }
        return instance;
    }

    public void onPause() {
        if (sensorManager != null) {
            stopListening();
        }
        accelerometer = null;
        sensorManager = null;
        // Dropping the shared instance makes the next getInstance build a fresh detector.
        instance = null;
        Log.d("SensorControler", "onPause");
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        resetState();
        registered = true;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this, accelerometer);
        registered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != null) {
            // While disabled, every reading resets the state, so detection starts again from state
            // 0 once it is enabled.
            if (disabled) {
                resetState();
            } else if (event.sensor.getType() == 1) {
                // Readings are truncated to whole units, so changes smaller than one unit on an
                // axis disappear.
                int x = (int) event.values[0];
                int y = (int) event.values[1];
                int z = (int) event.values[2];
                calendar = Calendar.getInstance();
                long currentTime = calendar.getTimeInMillis();
                int currentSecond = calendar.get(Calendar.SECOND);
                if (this.state == 0) {
                    this.lastShakeTime = currentTime;
                    this.state = 1;
                } else {
                    int deltaX = Math.abs(this.lastX - x);
                    int deltaY = Math.abs(this.lastY - y);
                    int deltaZ = Math.abs(this.lastZ - z);
                    // Movement is a change of more than 1.4 across the truncated readings. One
                    // axis changing by 1 gives 1.0, which counts as still; two axes changing by 1
                    // each give about 1.414, which counts as movement.
                    if (Math.sqrt((double) (((deltaX * deltaX) + (deltaY * deltaY)) + (deltaZ * deltaZ))) > 1.4d) {
                        this.state = 2;
                    } else {
                        // The first still reading after movement records the time. That same
                        // reading cannot fire, because its elapsed time is 0.
                        if (this.state == 2) {
                            this.lastShakeTime = currentTime;
                            this.pendingShake = true;
                        }
                        // Fires on a later still reading more than 500 ms after the movement
                        // ended. If movement starts again, the wait starts over once it stops.
                        if (this.pendingShake && currentTime - this.lastShakeTime > 500 && !this.disabled) {
                            this.pendingShake = false;
                            if (this.listener != null) {
                                this.listener.onShake();
                            }
                        }
                        this.state = 1;
                    }
                }
                this.lastX = x;
                this.lastY = y;
                this.lastZ = z;
            }
        }
    }

    private void resetState() {
        this.state = 0;
        this.pendingShake = false;
        this.lastX = 0;
        this.lastY = 0;
        this.lastZ = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
