/*
 * Checks when a CountdownGeometry's callback fires by stepping the paused main-looper clock and
 * drawing single frames. It must never fire before start(), and must fire once when a frame falls
 * more than the set duration after start(). Later frames must not fire it again, and each new
 * start() allows one more call.
 */
package com.elravik.tanksector4.gl.geometry2d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravik.lib.lifecycle.LifecycleManager;
import com.elravik.tanksector4.gl.Renderer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountdownGeometryTest {
	/**
	 * Returns 0 for GL calls that return int, so unboxing never meets null, and null for the rest.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

	/** Advances the clock, draws one frame and runs what the frame posted. */
	private void frameAfter(Renderer renderer, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		renderer.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callbacksArePostedOncePerStart() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Renderer renderer = new Renderer(activity, new LifecycleManager());
		AtomicInteger calls = new AtomicInteger();
		CountdownGeometry countdown = new CountdownGeometry(activity, renderer).setDuration(1000).addCallback(calls::incrementAndGet);

		frameAfter(renderer, 5000);
		assertEquals(0, calls.get());  // not started

		countdown.start();
		frameAfter(renderer, 1000);
		assertEquals(0, calls.get());
		// A frame at exactly 1000 ms gives no call but one at 1001 ms does, so the duration must
		// be passed, not just reached.
		frameAfter(renderer, 1);
		assertEquals(1, calls.get());
		frameAfter(renderer, 5000);
		assertEquals(1, calls.get());

		countdown.start();
		frameAfter(renderer, 1001);
		assertEquals(2, calls.get());
	}
}
