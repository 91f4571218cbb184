/*
 * Animates the renderer's camera between its current view and a view from farther out over the
 * bounds center. The constructor captures both poses and registers itself as a draw listener. From
 * then on, update runs on the GL thread each frame and writes the interpolated eye, target and
 * zoom back through the renderer's setters. On the first frame at or past the end time, it
 * unregisters and posts the optional end action to the thread that created it.
 */
package com.elravik.tanksector4.gl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.elravik.lib.LogX;

public final class ZoomCamera implements Renderer.OnDrawListener {
    private static final String logTag = ZoomCamera.class.getSimpleName();

    private final Renderer renderer;
    private final Handler handler;
    private final Interpolator interpolator;
    private final LookState fromState;
    private final LookState toState;
    private final long startTime;
    private final long duration;
    private Runnable endAction;

    public ZoomCamera(Renderer renderer, boolean isZoomIn, long startDelay, long duration) {
        this.renderer = renderer;
        // Handler() binds to the Looper of the constructing thread, so the end action later runs
        // there and not on the GL thread; construction therefore needs a thread with a Looper.
        this.handler = new Handler();
        this.interpolator = new AccelerateDecelerateInterpolator();

        LookState inState = new LookState();
        inState.from.x = renderer.getEyeX();
        inState.from.y = renderer.getEyeY();
        inState.to.x = renderer.getLookAtX();
        inState.to.y = renderer.getLookAtY();
        inState.zoom = renderer.getZoom();
        LogX.log(logTag, "ZoomCamera: in " + inState.toString());

        // The out pose puts both eye and target at the bounds center and quadruples the zoom.
        LookState outState = new LookState();
        outState.from.x = renderer.getBounds(new RectF()).centerX();
        outState.from.y = renderer.getBounds(new RectF()).centerY();
        outState.to.x = outState.from.x;
        outState.to.y = outState.from.y;
        outState.zoom = inState.zoom * 4;
        LogX.log(logTag, "ZoomCamera: out " + outState.toString());

        // Zooming in runs from the out pose to the current view; zooming out runs the reverse.
        fromState = isZoomIn ? outState : inState;
        toState   = isZoomIn ? inState : outState;
        // Until startDelay has passed, t is negative and update holds the from pose.
        startTime = SystemClock.elapsedRealtime() + startDelay;
        this.duration = duration;

        // Registration makes update start running on the next frame.
        this.renderer.addOnDrawListener(this);
    }

    public synchronized ZoomCamera setEndAction(Runnable endAction) {
        this.endAction = endAction;
        return this;
    }

    @Override
    public synchronized void update() {
        // Example: 250 ms into a 1000 ms animation, t is 0.25 and the accelerate-decelerate curve
        // gives about 0.146, so a zoom going from 1 to 4 is about 1.44.
        float t = (SystemClock.elapsedRealtime() - startTime) / (float) duration;
        boolean finished = t >= 1;
        // Clamping keeps the curve input within 0..1 and makes the last frame land exactly on
        // toState.
        float v = t <= 0 ? 0 : t >= 1 ? 1 : interpolator.getInterpolation(t);
        float iv = 1 - v;

        float eyeX    = fromState.from.x * iv + toState.from.x * v;
        float eyeY    = fromState.from.y * iv + toState.from.y * v;
        float lookAtX = fromState.to.x * iv   + toState.to.x * v;
        float lookAtY = fromState.to.y * iv   + toState.to.y * v;
        float zoom    = fromState.zoom * iv   + toState.zoom * v;

        renderer.setEyePosition(eyeX, eyeY);
        renderer.setLookAt(lookAtX, lookAtY);
        renderer.setZoom(zoom);

        // This runs only once: after removal update is no longer called, and endAction is cleared
        // after it is posted.
        if (finished) {
            renderer.removeOnDrawListener(this);
            if (endAction != null) {
                handler.post(endAction);
                endAction = null;
            }
        }
    }

    /**
     * One camera pose: from is the eye x and y, to is the look-at x and y, and zoom is the
     * multiplier on eye distance.
     */
    private static final class LookState {
        public final PointF from = new PointF();
        public final PointF to = new PointF();
        public float zoom = 1;

        @Override
        public String toString() {
            return "{from=" + from.toString() + " to=" + to.toString() + "}";
        }
    }

}
