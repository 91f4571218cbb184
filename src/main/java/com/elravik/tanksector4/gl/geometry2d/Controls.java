/*
 * Turns touch and joystick input into two direction values, a left and a right angle in whole
 * degrees, and draws them as two corner rings with arrows. Touch events keep a map of live
 * pointers, and their PointF objects are reused through a pool. After each touch event every
 * pointer is put on a side by the view's horizontal half, and the pointer nearest that side's ring
 * sets its angle. Joystick events read the X/Y and Z/RZ axes instead. Both paths store the floored
 * angles and notify listeners only when one changes and the controls are enabled; onSizeChanged
 * places the rings and fills the vertex buffers that draw uses, and draw fades everything out
 * after touches stop.
 */
package com.elravik.tanksector4.gl.geometry2d;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pools;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

/** Touch and joystick controls drawn in the bottom-left and -right corners. */
public final class Controls implements Renderer.IGeometry, Renderer.OnSurfaceChangedListener,
		View.OnTouchListener, View.OnGenericMotionListener {

	/** A listener for receiving control events. */
	public interface OnControlsChangedListener {
		/**
		 * @param leftAngle whole degrees in [0, 360), or -1 when the left control is idle
		 * @param rightAngle whole degrees in [0, 360), or -1 when the right control is idle
		 */
		void onControlsChanged(float leftAngle, float rightAngle);
	}

	private static final String TAG = Controls.class.getSimpleName();

	// Things that don't change.
	private final int dpi;

	// Bounds.
	private final Rect bounds = new Rect();
	/**
	 * RGBA in the range 0 to 1, opaque white by default; draw multiplies the alpha by the fade-out
	 * opacity.
	 */
	private final float[] color = {1, 1, 1, 1};

	// Controller inputs.
	private PointF leftCenter = new PointF();
	private PointF rightCenter = new PointF();
	/**
	 * Last stored angle, already floored, with -1 meaning idle. Both input paths compare against
	 * it to decide whether listeners hear of a change, and draw skips the arrow while it is -1.
	 */
	private float leftAngle = -1;
	private float rightAngle = -1;
	private final List<OnControlsChangedListener> listeners = new ArrayList<OnControlsChangedListener>();

	// Touch screen.
	private long lastTouchTime = 0;

	// Enabled state.
	private boolean enabled = true;

	/** Creates new controls. */
	public Controls(final Context context, final Renderer renderer) {
		dpi = context.getResources().getDisplayMetrics().densityDpi;
		// With the 2000 ms hold in draw, this keeps the controls fully opaque for about 3 s after
		// construction before they fade over the next 2 s.
		lastTouchTime = SystemClock.elapsedRealtime() + 1000; // Keeps the controls fully visible a little longer after startup.
		renderer.addOnSurfaceChangedListener(this);
	}

	/**
	 * Takes a PointF from the pool, or allocates one when the pool is empty; points go back to the
	 * pool when their pointer lifts or the gesture is cancelled.
	 */
	private PointF obtainPoint() {
		final PointF pt = pointPool.acquire();
		return pt != null ? pt : new PointF();
	}

	// Touch screen.
	private final Pools.SimplePool<PointF> pointPool = new Pools.SimplePool<PointF>(32);
	/**
	 * Maps pointer id to last known position. The TreeMap iterates in id order, so when two
	 * pointers are equally far from a ring the lower id wins.
	 */
	private final Map<Integer, PointF> activePointers = new TreeMap<Integer, PointF>();

	/**
	 * Sets the RGBA color of the controls.
	 * @param argb 32-bit color
	 * @return this, for chaining
	 */
	public Controls setColor(final int argb) {
		color[0] = (float)Color.red(argb) / 255f;
		color[1] = (float)Color.green(argb) / 255f;
		color[2] = (float)Color.blue(argb) / 255f;
		color[3] = (float)Color.alpha(argb) / 255f;
		return this;
	}

	// View.OnGenericMotionListener
	@Override
	public boolean onGenericMotion(final View v, final MotionEvent event) {
		// Only joystick sources are handled; anything else is reported as not consumed.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Get latest motion state.
			final InputDevice device = event.getDevice();
			float lx = event.getAxisValue(MotionEvent.AXIS_X);
			InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X);
			// A value inside the axis's flat range counts as zero, so a resting stick reads as
			// idle; if the device reports no range the raw value is kept.
			if (range != null && Math.abs(lx) < range.getFlat()) {
				lx = 0;
			}
			float ly = event.getAxisValue(MotionEvent.AXIS_Y);
			range = device.getMotionRange(MotionEvent.AXIS_Y);
			if (range != null && Math.abs(ly) < range.getFlat()) {
				ly = 0;
			}
			// Z and RZ serve as the right stick's X and Y.
			float rx = event.getAxisValue(MotionEvent.AXIS_Z);
			range = device.getMotionRange(MotionEvent.AXIS_Z);
			if (range != null && Math.abs(rx) < range.getFlat()) {
				rx = 0;
			}
			float ry = event.getAxisValue(MotionEvent.AXIS_RZ);
			range = device.getMotionRange(MotionEvent.AXIS_RZ);
			if (range != null && Math.abs(ry) < range.getFlat()) {
				ry = 0;
			}
			float leftAngleD;
			// Both axes zero means idle (-1). Otherwise (0, +1) gives 0, (+1, 0) gives 90, (0, -1)
			// gives 180 and (-1, 0) gives 270; e.g. lx=-1, ly=0: atan2 gives 180, -180+90 = -90,
			// wrapped to 270.
			if (lx != 0 || ly != 0) {
				leftAngleD = -(float)(Math.atan2(ly, lx) * 180.0 / Math.PI) + 90f;
				leftAngleD = (leftAngleD < 0 ? leftAngleD + 360 : leftAngleD >= 360 ? leftAngleD - 360 : leftAngleD); // Map to [0,360).
			} else {
				leftAngleD = -1;
			}
			float rightAngleD;
			if (rx != 0 || ry != 0) {
				rightAngleD = -(float)(Math.atan2(ry, rx) * 180.0 / Math.PI) + 90f;
				rightAngleD = (rightAngleD < 0 ? rightAngleD + 360 : rightAngleD >= 360 ? rightAngleD - 360 : rightAngleD); // Map to [0,360).
			} else {
				rightAngleD = -1;
			}

			// Translate input device state.
			boolean changed = false;
			// Flooring means listeners are called only when an angle crosses a whole-degree
			// boundary; -1 floors to itself, so the idle value compares exactly.
			if (leftAngle != (float)Math.floor(leftAngleD)) {
				leftAngle = (float)Math.floor(leftAngleD);
				changed = true;
			}
			if (rightAngle != (float)Math.floor(rightAngleD)) {
				rightAngle = (float)Math.floor(rightAngleD);
				changed = true;
			}

			// The angles are stored even while disabled, so setEnabled(true) can report the
			// current state.
			if (changed && enabled) {
				for (int i = 0; i < listeners.size(); ++i) {
					listeners.get(i).onControlsChanged(leftAngle, rightAngle);
				}
			}
			return true;
		}
		return true;
	}

	// View.OnTouchListener
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Any touch event, a lift included, restarts the fade-out timer read by draw.
		lastTouchTime = SystemClock.elapsedRealtime();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Refresh the position of every pointer in the event.
				for (int i = 0; i < event.getPointerCount(); ++i) {
					final int key = event.getPointerId(i);
					final float x = event.getX(i);
					final float y = event.getY(i);
					// A pointer already in the map keeps its PointF; a new pointer takes one from
					// the pool.
					final PointF pt = activePointers.containsKey(key)
							? activePointers.get(key) : obtainPoint();
					pt.set(x, y);
					activePointers.put(key, pt);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture lifts every pointer still down.
				for (final PointF pt : activePointers.values()) {
					pointPool.release(pt);
				}
				activePointers.clear();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Return the lifted pointer to the pool.
				final int upKey = event.getPointerId(event.getActionIndex());
				if (activePointers.containsKey(upKey)) {
					pointPool.release(activePointers.remove(upKey));
				}
				break;
			default:
				break;
		}

		// Compute angle for left and right joysticks.
		final float screenHalfWidth = v.getWidth() / 2f;
		// A side with no pointer stays at -1. Starting the squared lengths at Float.MAX_VALUE lets
		// the first pointer on a side always win; a later one replaces it only if it is strictly
		// closer to that side's ring center.
		float leftAngleD = -1, rightAngleD = -1;
		float leftLength2 = Float.MAX_VALUE; // Joystick length (squared).
		float rightLength2 = Float.MAX_VALUE; // Joystick length (squared).
		for (final PointF activePointer : activePointers.values()) {
			// The side comes from the view's half width, not from which ring is nearer; e.g. in a
			// 1920-wide view a pointer at x=900 steers the left ring.
			if (activePointer.x < screenHalfWidth) {
				final float dx = activePointer.x - leftCenter.x;
				final float dy = activePointer.y - leftCenter.y;
				final float length2 = dx * dx + dy * dy;
				if (length2 < leftLength2) {
					leftLength2 = length2;
					// Screen y grows downward, so a finger below the center gives 0, right of it
					// 90, above it 180 and left of it 270.
					leftAngleD = -(float)(Math.atan2(dy, dx) * 180.0 / Math.PI) + 90f;
					leftAngleD = (leftAngleD < 0 ? leftAngleD + 360 : leftAngleD >= 360 ? leftAngleD - 360 : leftAngleD); // Map to [0,360).
				}
			} else {
				final float dx = activePointer.x - rightCenter.x;
				final float dy = activePointer.y - rightCenter.y;
				final float length2 = dx * dx + dy * dy;
				if (length2 < rightLength2) {
					rightLength2 = length2;
					rightAngleD = -(float)(Math.atan2(dy, dx) * 180.0 / Math.PI) + 90f;
					rightAngleD = (rightAngleD < 0 ? rightAngleD + 360 : rightAngleD >= 360 ? rightAngleD - 360 : rightAngleD); // Map to [0,360).
				}
			}
		}

		boolean changed = false;
		if (leftAngle != (float)Math.floor(leftAngleD)) {
			leftAngle = (float)Math.floor(leftAngleD);
			changed = true;
		}
		if (rightAngle != (float)Math.floor(rightAngleD)) {
			rightAngle = (float)Math.floor(rightAngleD);
			changed = true;
		}

		if (changed && enabled) {
			for (int i = 0; i < listeners.size(); ++i) {
				listeners.get(i).onControlsChanged(leftAngle, rightAngle);
			}
		}
		return true;
	}

	/**
	 * Throws IllegalStateException if a listener equal to one already added is added again.
	 * Listeners are called in the order they were added.
	 */
	public Controls addListener(final OnControlsChangedListener listener) {
		if (listeners.contains(listener)) {
			throw new IllegalStateException();
		}
		listeners.add(listener);
		return this;
	}

	/**
	 * Notifies every listener at once, even if nothing changed: the stored angles when enabling,
	 * and -1 for both when disabling, so listeners see the controls go idle.
	 */
	public Controls setEnabled(final boolean enabled) {
		this.enabled = enabled;
		for (int i = 0; i < listeners.size(); ++i) {
			final OnControlsChangedListener listener = listeners.get(i);
			if (this.enabled) {
				listener.onControlsChanged(leftAngle, rightAngle);
			} else {
				listener.onControlsChanged(-1, -1);
			}
		}
		return this;
	}

	// Geometry.
	private final FloatBuffer circleBuffer = ByteBuffer.allocateDirect(24 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	/**
	 * Seven (x, y) points of an arrow pointing along +y, with its tip at 0.75 and its stem down to
	 * -0.25, in units of the ring radius.
	 */
	private static final float arrowVertices[] = {0.0f, 0.75f, -0.5f, 0.25f, -0.25f, 0.25f, -0.25f, -0.25f, 0.25f, -0.25f, 0.25f, 0.25f, 0.5f, 0.25f};
	private final FloatBuffer arrowBuffer = ByteBuffer.allocateDirect(arrowVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	/** Compute the geometry based on the current view size. */
	@Override
	public void onSizeChanged(final int width, final int height) {
		synchronized(this) {
			LogX.log(TAG, "onSurfaceChanged: " + width + "x" + height);
			bounds.set(0, 0, width, height);
			// Example: at 320 dpi on a 1080-high surface the radius is min(160, 540) = 160 and the
			// padding 32, which puts the left center at (192, 888).
			final float radius = Math.min((float)dpi / 2f, (float)height / 2f); // Don't make the radius bigger than half the screen height.
			final float padding = (float)dpi / 10f;
			leftCenter.set(padding + radius, height - padding - radius);
			rightCenter.set(width - padding - radius, height - padding - radius);
			LogX.log(TAG, "onSurfaceChanged: radius=" + radius + " (dpi=" + dpi + ")");
			LogX.log(TAG, "onSurfaceChanged: left=(" + leftCenter.x + ", " + leftCenter.y + ")"
					+ " right=(" + rightCenter.x + ", " + rightCenter.y + ")");

			// 24-gon for ring, walked clockwise.
			final int n = circleBuffer.capacity() / 2;
			final float da = -6.2831855f / (float)n;
			for (int i = 0; i < n; ++i) {
				final double angle = (i + 0.5f) * da;
				final float x = (float)(Math.cos(angle) * radius);
				final float y = (float)(Math.sin(angle) * radius);
				circleBuffer.put(x).put(y);
			}
			// Rewinding lets glVertexPointer read from the start, and it makes the next resize
			// overwrite from index 0 rather than write past the end of the buffer.
			circleBuffer.position(0);

			// Arrow, scaled to the radius.
			for (int i = 0; i < arrowVertices.length; ++i) {
				arrowBuffer.put(arrowVertices[i] * radius);
			}
			arrowBuffer.position(0);
		}
	}

	@Override
	public RectF getBounds(RectF dst) {
		// Copies the full surface rectangle into the caller's RectF and returns that same object.
		dst.set(bounds);
		return dst;
	}

	// Renderer.IGeometry
	@Override
	public final void draw(final GL10 gl10) {
		// Disabled controls are not drawn at all.
		if (!enabled) {
			return;
		}

		final float opacity;
		final long now = SystemClock.elapsedRealtime();
		// Opacity stays 1 for 2000 ms after the last touch, then falls linearly to 0 over the next
		// 2000 ms; e.g. 3000 ms after a touch a = 0.5, so alpha is halved. Once fully faded, draw
		// returns before changing any GL state.
		final long fadeOutStart = lastTouchTime + 2000;
		final long fadeOutEnd = fadeOutStart + 2000;
		if (now <= fadeOutStart) {
			opacity = 1f;
		} else {
			final float a = (float)(now - fadeOutStart) / (float)(fadeOutEnd - fadeOutStart);
			if (a < 1f) {
				opacity = 1f - a;
			} else {
				return;
			}
		}
		gl10.glColor4f(color[0], color[1], color[2], color[3] * opacity);

		gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl10.glPushMatrix();
		// Each ring is drawn in its own pushed matrix translated to its center, so one arrow's
		// rotation does not carry over to the other side.
		gl10.glTranslatef(leftCenter.x, leftCenter.y, 0);
		gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, circleBuffer);
		gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, circleBuffer.capacity() / 2);
		if (leftAngle != -1) {
			gl10.glRotatef(leftAngle, 0, 0, -1);
			gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, arrowBuffer);
			gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, arrowBuffer.capacity() / 2);
		}
		gl10.glPopMatrix();

		gl10.glPushMatrix();
		gl10.glTranslatef(rightCenter.x, rightCenter.y, 0);
		gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, circleBuffer);
		gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, circleBuffer.capacity() / 2);
		if (rightAngle != -1) {
			gl10.glRotatef(rightAngle, 0, 0, -1);
			gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, arrowBuffer);
			gl10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, arrowBuffer.capacity() / 2);
		}
		gl10.glPopMatrix();

		gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
