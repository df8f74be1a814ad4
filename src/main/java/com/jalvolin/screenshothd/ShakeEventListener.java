package com.jalvolin.screenshothd;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens to the accelerometer and reports a shake: several strong changes of acceleration in
 * quick succession. Gravity alone, a phone held still or one tilted slowly changes it too little.
 */
public class ShakeEventListener implements SensorEventListener {
    // Change between two readings, in m/s², that counts as a strong movement
    private static final float MIN_FORCE = 10;
    // Strong movements needed for one shake
    private static final int MIN_MOVES = 3;
    // Longest pause between movements of the same shake, in nanoseconds
    private static final long MAX_PAUSE = 300000000L;

    private OnShakeListener mShakeListener;
    private float[] last;
    private long lastMove;
    private int moves = 0;

    public interface OnShakeListener {
        void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The array is copied so the stored baseline stays as it was if the event's array is
        // written again.
        float[] now = event.values.clone();
        // The first reading only sets the baseline, so it can never count as a movement.
        if (last != null) {
            float dx = now[0] - last[0];
            float dy = now[1] - last[1];
            float dz = now[2] - last[2];
            // For example, going from {0, 0, 9.81} to {15, 0, 9.81} is a change of 15, which is
            // above 10.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) > MIN_FORCE) {
                // A movement that comes more than 0.3 s after the last one starts a new count.
                // Jolts a second apart therefore never reach three.
                if (event.timestamp - lastMove > MAX_PAUSE) {
                    moves = 0;
                }
                lastMove = event.timestamp;
                // Only the movement that completes the shake reports it, so a long shake counts once
                if (++moves == MIN_MOVES && mShakeListener != null) {
                    mShakeListener.onShake();
                }
            }
        }
        // Every reading, weak or strong, becomes the next baseline, so a slow tilt is measured in
        // small steps.
        last = now;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
