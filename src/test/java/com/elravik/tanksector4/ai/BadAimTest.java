/*
 * Tests BadAim's aim error on the Robolectric clock. The error for a target starts at a size from
 * 15 up to under 30, with either sign. It halves after 375 ms and is exactly zero after 750 ms. A
 * different target object starts a new error.
 */
package com.elravik.tanksector4.ai;

import static org.junit.Assert.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BadAimTest {
	@Test
	public void errorSettlesToZeroAndRestartsOnANewTarget() {
		BadAim aim = new BadAim();
		Object target = new Object();
		float start = aim.aimError(target);
		assertTrue(Math.abs(start) >= 15 && Math.abs(start) < 30);

		ShadowSystemClock.advanceBy(Duration.ofMillis(375));
		assertEquals(start / 2, aim.aimError(target), 1e-3f);
		ShadowSystemClock.advanceBy(Duration.ofMillis(375));
		assertEquals(0f, aim.aimError(target), 0f);

		assertTrue(Math.abs(aim.aimError(new Object())) >= 15);
	}
}
