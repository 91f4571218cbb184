/*
 * Match gets the activity's private "renderer" field and replays the surface setup a GLSurfaceView
 * would do, at a size of 1280 by 720. play then alternates a drawn frame with 40 ms of main-looper
 * time, so game logic posted to the main thread runs between frames.
 */
package com.elravik.tanksector4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elravik.tanksector4.gl.Renderer;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the GL thread's part of a screen: the renderer's surface and frame callbacks with a GL10
 * that does nothing, the clock advanced and the main looper idled between frames.
 */
public final class Match {
    public static final long FRAME_MILLIS = 40;

    private final Renderer renderer;
    /**
     * Proxy for GL10: methods returning int give 0 and all others give null, so drawing calls do
     * nothing.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

    public Match(Activity activity) {
        renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1280, 720);
    }

    public Renderer renderer() {
        return renderer;
    }

    /** Draws frames until the activity finishes or the time runs out; returns the frames drawn. */
    public int play(Activity activity, long maxMillis) {
        int frames = 0;
        // Time advances by FRAME_MILLIS per frame; with maxMillis 3000 the loop draws 75 frames
        // unless the activity finishes sooner.
        for (long t = 0; t < maxMillis && !activity.isFinishing(); t += FRAME_MILLIS) {
            renderer.onDrawFrame(gl);
            // Idling for the frame length moves the clock 40 ms and runs everything due on the
            // main thread in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            frames++;
        }
        return frames;
    }
}
