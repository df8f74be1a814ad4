/*
 * Feeds ShakeEventListener accelerometer readings on a controlled clock and counts how often it
 * reports a shake. It covers slow tilts, strong moves spread too far apart, and a long fast shake.
 */
package com.jalvolin.screenshothd;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeEventListenerTest {
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private int shakes;
    private long clock;

    private void feed(ShakeEventListener listener, long step, float[]... readings) {
        for (float[] reading : readings) {
            // The clock advances by step before each reading and is shared across calls, so
            // timestamps keep rising from one batch to the next.
            clock += step;
            listener.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, reading).setTimestamp(clock).build());
        }
    }

    @Test
    public void onlyQuickStrongMovementsMakeOneShake() {
        ShakeEventListener listener = new ShakeEventListener();
        listener.setOnShakeListener(() -> shakes++);
        float[] still = {0, 0, 9.81f};
        float[] tilted = {6.9f, 0, 6.9f};
        float[] jolt = {15, 0, 9.81f};

        // Held still, then tilted slowly
        feed(listener, 60000000L, still, still, still, new float[] {3.4f, 0, 9.2f}, tilted, tilted);
        assertEquals(0, shakes);
        // Strong movements a second apart
        feed(listener, 1000000000L, still, jolt, still, jolt, still);
        assertEquals(0, shakes);
        // A long quick shake counts once
        feed(listener, 60000000L, still, jolt, still, jolt, still, jolt, still, jolt);
        assertEquals(1, shakes);
    }
}
