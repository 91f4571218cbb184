package com.elravik.tanksector4.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravik.tanksector4.gl.geometry3d.MeterGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterControllerTest {
    @Test
    public void refillsAtRateAfterDelayUpToMax() {
        MeterGeometry meter = new MeterGeometry(new TankGeometry(RuntimeEnvironment.getApplication()), 0).setMaxValue(20).setValue(10);
        MeterController controller = new MeterController(meter).setRate(2);
        controller.markUsed();
        controller.update();
        float[] expected = { 10, 10.4f, 12.4f, 20 };   // +400 ms (delay), +200, +1000, +10 s
        long[] steps = { 400, 200, 1000, 10000 };
        for (int i = 0; i < steps.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(steps[i]));
            controller.update();
            assertEquals("step " + i, expected[i], meter.getValue(), 0.001f);
        }
    }
}
