/*
 * Refills a MeterGeometry each frame at rate units per second, capped at its maximum, and pauses
 * refilling for delayMs after each markUsed().
 */
package com.elravik.tanksector4.controller;

import android.os.SystemClock;

import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry3d.MeterGeometry;

public final class MeterController implements Renderer.OnDrawListener {

    private final MeterGeometry meter;
    private float rate = 1.0f;      // units per second
    private int delayMs = 500;      // wait this long after the meter was used before replenishing it.
    private long lastUseTime = 0;
    private long lastFrameTime = 0;

    public MeterController(MeterGeometry meter) {
        this.meter = meter;
    }

    public final MeterController setRate(float rate) {
        this.rate = rate;
        return this;
    }

    public void markUsed() {
        this.lastUseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void update() {
        final long now = SystemClock.elapsedRealtime();
        // The first frame has no last frame and adds nothing.
        final float elapsedSeconds = lastFrameTime == 0 ? 0 : (now - lastFrameTime) / 1000.0f;
        lastFrameTime = now;
        // Frames inside the pause still advance lastFrameTime, so paused time is never credited
        // later; a markUsed() at 10000 ms blocks refills until 10500 ms.
        if (now < lastUseTime + delayMs) return;
        if (meter.getValue() >= meter.getMaxValue()) return;
        // A 16 ms frame at rate 1 adds 0.016.
        final float newAmount = elapsedSeconds * rate;
        final float newValue = Math.min(meter.getValue() + newAmount, meter.getMaxValue());
        meter.setValue(newValue);
    }
}
