package com.elravik.tanksector4.ai;

import android.os.SystemClock;

import java.util.Random;

/**
 * Per-target aiming error that starts large and shrinks linearly to zero.
 */
public final class BadAim {

// private constants

	// this is how long it will take to dial in the adjustment after picking a new target
	private static final long  BAD_AIM_SETTLE_TIME = 750;

	// the maximum allowed initial aiming error, in degrees
	private static final float BAD_AIM_MAX_ERROR = 30.0f;

// private variables

	private final Random random = new Random();
	private long  targetSince = 0;
	private float offset = 0;
	private Object lastTarget = null;// used to auto-reset aim error on new targets

// public functions

	public final float aimError(Object target) {

		long now = SystemClock.elapsedRealtime();

		// changing this object to a new target forces us to reset our aiming error
		if (target != lastTarget) {
			lastTarget = target;
			// Maps [0,1) to [-1,-0.5) or [0.5,1), so the starting error is 15 to 30 degrees. For
			// example, 0.2 becomes -0.3, then -0.8, which gives -24 degrees.
			float angle = random.nextFloat() - 0.5f;
			if (angle < 0.0f) angle -= 0.5f;
			else              angle += 0.5f;
			targetSince = now;
			offset = angle * BAD_AIM_MAX_ERROR;
		}

		// the error shrinks linearly to zero over the settle time
		long dt = now - targetSince;
		float error = 0.0f;
		if (dt < BAD_AIM_SETTLE_TIME) {
			// An offset of 24 with dt of 375 gives 12 degrees. From dt 750 on, the error is 0.
			error = offset * (1.0f - dt / (float)BAD_AIM_SETTLE_TIME);
		}

		return error;

	}

}
