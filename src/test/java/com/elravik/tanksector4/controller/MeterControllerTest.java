/*
 * Tests MeterController's refill and how meters and shields are drawn. Refill uses the main
 * looper's clock. A meter marked as used waits 400 ms, then gains rate per second until it reaches
 * its max. The first update after creation adds nothing, however long the device has been running.
 * Drawing uses a GL10 proxy that collects the vertices glDrawArrays actually reads.
 */
package com.elravik.tanksector4.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry3d.MeterGeometry;
import com.elravik.tanksector4.gl.geometry3d.ShieldGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeterControllerTest {
    private static void idle(long ms) {
        // Idling the main looper also advances the system clock that the controller reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws g on a GL10 that returns each vertex that glDrawArrays reads from the vertex pointer. */
    private static List<float[]> drawnVertices(Renderer.IGeometry g) {
        List<float[]> drawn = new ArrayList<>();
        FloatBuffer[] pointer = new FloatBuffer[1];
        // The proxy keeps the FloatBuffer passed to glVertexPointer. On each glDrawArrays it
        // copies the vertices from first to first + count, three floats each, so it counts only
        // the vertices drawn and not the buffer's full size.
        g.draw((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
            if (method.getName().equals("glVertexPointer")) pointer[0] = (FloatBuffer) args[3];
            if (method.getName().equals("glDrawArrays"))
                for (int i = (int) args[1]; i < (int) args[1] + (int) args[2]; i++)
                    drawn.add(new float[] { pointer[0].get(3 * i), pointer[0].get(3 * i + 1), pointer[0].get(3 * i + 2) });
            return null;
        }));
        return drawn;
    }

    @Test
    public void refillsAtRateAfterDelayUpToMax() {
        MeterGeometry meter = new MeterGeometry(new TankGeometry(RuntimeEnvironment.getApplication()), 0).setMaxValue(20).setValue(10);
        // At 2 per second: the first 400 ms add nothing, 200 ms adds 0.4 to reach 10.4, and 1000
        // ms adds 2 to reach 12.4. The next 10 s would reach 32.4, but the value is capped at max
        // 20.
        MeterController controller = new MeterController(meter).setRate(2);
        controller.markUsed();
        controller.update();
        float[] expected = { 10, 10.4f, 12.4f, 20 };   // +400 ms (delay), +200, +1000, +10 s
        long[] steps = { 400, 200, 1000, 10000 };
        for (int i = 0; i < steps.length; i++) {
            idle(steps[i]);
            controller.update();
            assertEquals("step " + i, expected[i], meter.getValue(), 0.001f);
        }
    }

    @Test
    public void firstUpdateAddsNothing() {
        idle(60000);                                    // the device has been up a minute
        MeterGeometry meter = new MeterGeometry(new TankGeometry(RuntimeEnvironment.getApplication()), 0).setValue(10);
        MeterController controller = new MeterController(meter).setRate(2);
        // The first update only records the start time. After one more second at rate 2, the value
        // is 12.
        controller.update();
        assertEquals(10, meter.getValue(), 0.001f);
        idle(1000);
        controller.update();
        assertEquals(12, meter.getValue(), 0.001f);
    }

    @Test
    public void meterAndShieldOfAMovingTankDrawOnlyTheirBuiltVertices() {
        TankGeometry tank = new TankGeometry(RuntimeEnvironment.getApplication());     // moving
        MeterGeometry meter = new MeterGeometry(tank, 0).setMaxValue(10);              // value still the default 20
        assertEquals(4, drawnVertices(meter).size());                                   // the full fill quad only

        meter.setValue(0);
        List<float[]> sphere = drawnVertices(new ShieldGeometry(tank, meter));
        assertEquals(220, sphere.size());
        for (float[] v : sphere) {
            // All 220 shield vertices lie at distance 0.375 from the origin. So the sphere is
            // drawn in local coordinates, with no leftover vertices from the buffer.
            assertEquals(0.375f, (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), 1e-5f);
        }
    }
}
