/*
 * Draws a thin bar from y 0 across the full surface width that empties as a timer runs, and posts
 * callbacks when the time is up. start records the start time; draw derives the elapsed fraction
 * from it on each frame, and update, run as a draw listener, checks for expiry. Both quads share
 * one vertex buffer built in onSizeChanged: the active quad slides left by that fraction and the
 * inactive quad follows right behind it. On expiry update sets startTime back to 0, which stops
 * further checks until start is called again.
 */
package com.elravik.tanksector4.gl.geometry2d;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A horizontal bar representing the passage of time. */
public final class CountdownGeometry implements Renderer.IGeometry, Renderer.OnSurfaceChangedListener, Renderer.OnDrawListener {
	private final Rect bounds = new Rect();
	private final float[] activeColor = {1, 1, 1, 1};
	private final float[] inactiveColor = {0.4f, 0.4f, 0.4f, 1};

	// Configuration.
	private long startTime = 0;
	/**
	 * Default length is 90 s. A startTime of 0 means the timer is not running.
	 */
	private long durationMillis = 90 * 1000;
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so
	 * callbacks run on that thread rather than on the thread calling update.
	 */
	private final Handler handler = new Handler();
	private final List<Runnable> callbacks = new ArrayList<Runnable>();

	// Things that don't change.
	private final int dpi;
	private final boolean isTelevision;

	// Geometry control.
	public CountdownGeometry(final Context context, final Renderer renderer) {
		dpi = context.getResources().getDisplayMetrics().densityDpi;
		final UiModeManager uiModeManager = ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE));
		isTelevision = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
		renderer.addOnSurfaceChangedListener(this);
		renderer.addOnDrawListener(this);
	}

	/** Sets the duration of the countdown timer, in milliseconds. */
	public CountdownGeometry setDuration(final long millis) {
		durationMillis = millis;
		return this;
	}

	/** Starts the countdown timer. */
	public CountdownGeometry start() {
		startTime = SystemClock.elapsedRealtime();
		return this;
	}

	/** Adds a runnable to post when the timer elapses. */
	public CountdownGeometry addCallback(final Runnable callback) {
		if (callbacks.contains(callback)) {
			throw new IllegalStateException();
		}
		callbacks.add(callback);
		return this;
	}

	public final CountdownGeometry setActiveColor(final int argb) {
		activeColor[0] = (float)Color.red(argb) / 255f;
		activeColor[1] = (float)Color.green(argb) / 255f;
		activeColor[2] = (float)Color.blue(argb) / 255f;
		activeColor[3] = (float)Color.alpha(argb) / 255f;
		return this;
	}

	public final CountdownGeometry setInactiveColor(final int argb) {
		inactiveColor[0] = (float)Color.red(argb) / 255f;
		inactiveColor[1] = (float)Color.green(argb) / 255f;
		inactiveColor[2] = (float)Color.blue(argb) / 255f;
		inactiveColor[3] = (float)Color.alpha(argb) / 255f;
		return this;
	}

	// Geometry.
	private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	@Override
	public synchronized void onSizeChanged(final int width, final int height) {
		bounds.set(0, 0, width, height);
		// Bar height is the larger of 2.5% of the dpi and an inset, which is 5% of the height on a
		// TV and 2 px otherwise. E.g. at 320 dpi a phone gets max(8, 2) = 8, while a 1080-high TV
		// gets max(8, 54) = 54.
		final float inset = isTelevision ? (float)height * 0.05f : 2f;
		final float y = Math.max((float)dpi * 0.025f, inset);
		// One quad, width wide and y high, is reused for both parts of the bar; position(0)
		// rewinds it for drawing and lets the next resize overwrite it from the start.
		vertexBuffer
				.put(0).put(0)
				.put(0).put(y)
				.put(width).put(y)
				.put(width).put(0)
				.position(0);
	}

	@Override
	public RectF getBounds(RectF dst) {
		dst.set(bounds);
		return dst;
	}

	// Renderer.IGeometry
	@Override
	public final void draw(final GL10 gl10) {
		gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

		final long now = SystemClock.elapsedRealtime();
		// Elapsed fraction clamped to [0, 1]. Before start and after expiry startTime is 0, so a =
		// 1 and the whole visible bar is inactive.
		final float a = Math.min(Math.max((float)(now - startTime) / (float)durationMillis, 0), 1);
		// E.g. width 1000 at a = 0.25: dx = -250, so the active quad covers x from -250 to 750 and
		// the inactive quad from 750 to 1750, leaving only 750 to 1000 visibly inactive.
		final float dx = -bounds.width() * a;

		// Left side (active).
		gl10.glPushMatrix();
		gl10.glTranslatef(dx, 0, 0);
		gl10.glColor4f(activeColor[0], activeColor[1], activeColor[2], activeColor[3]);
		gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl10.glPopMatrix();

		// Right side (inactive).
		gl10.glPushMatrix();
		gl10.glTranslatef(bounds.width() + dx, 0, 0);
		gl10.glColor4f(inactiveColor[0], inactiveColor[1], inactiveColor[2], inactiveColor[3]);
		gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		gl10.glPopMatrix();

		gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	// Renderer.OnDrawListener
	@Override
	public final void update() {
		if (startTime == 0) {
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		// Resetting startTime before posting means each start fires the callbacks once; they are
		// queued on the handler, not run here.
		if ((float)(now - startTime) > (float)durationMillis) {
			startTime = 0;
			for (int i = 0; i < callbacks.size(); ++i) {
				final Runnable callback = callbacks.get(i);
				handler.post(callback);
			}
		}
	}
}
