/*
 * Drives a ZoomCamera by hand through Robolectric's paused main looper: each step advances the
 * clock, draws one renderer frame on a do-nothing GL10 and then idles the looper so anything the
 * frame posted runs. The assertions pin the end of the zoom between 599 and 600 ms after the
 * camera is created, which is the sum of the 100 and 500 it is given. They also check that the end
 * action runs once, after the frame and not during it.
 */
package com.elravik.tanksector4.gl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravik.lib.lifecycle.LifecycleManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomCameraTest {
    /**
     * Answers 0 to GL calls that return int, since a null there would fail to unbox, and null to
     * all the rest, so frames can be drawn with no GL context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

    @Test
    public void endActionRunsOnceWhenTheZoomEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Renderer renderer = new Renderer(activity, new LifecycleManager()).setBounds(0, 0, 16, 16);
        AtomicInteger ends = new AtomicInteger();
        new ZoomCamera(renderer, false, 100, 500).setEndAction(ends::incrementAndGet);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        renderer.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ends.get());
        assertTrue(renderer.getZoom() > 1 && renderer.getZoom() < 4);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        renderer.onDrawFrame(gl);
        assertEquals(4f, renderer.getZoom(), 0f);
        assertEquals(0, ends.get());  // posted, not run inside the frame
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ends.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        renderer.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ends.get());
    }
}
