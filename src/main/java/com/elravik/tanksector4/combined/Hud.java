/*
 * Creates the heads-up display as 2D geometry on the GL view. An on-screen control overlay also
 * acts as the view's input handler, and a 90-second countdown starts as soon as it is built. The
 * countdown's completion callback only logs.
 */
package com.elravik.tanksector4.combined;

import android.content.Context;
import android.view.View;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.R;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry2d.CountdownGeometry;

public class Hud {

// private constants

	private static final String TAG = "Hud";

// private variables

	private final Controls controls;
	private final CountdownGeometry countdown;

// public functions

	public Hud(Context context, Renderer renderer) {

		// player controls
		controls = new Controls(context, renderer)
			.setColor(context.getResources().getColor(R.color.controls));
		renderer.add2dGeometry(controls);
		View view = renderer.getView();
		// The same controls object interprets both touch events and generic motion events such as
		// joystick axes.
		renderer.getView().setOnTouchListener(controls);
		renderer.getView().setOnGenericMotionListener(controls);
		// take focus so key and controller events reach the view
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		// countdown timer
		countdown = new CountdownGeometry(context, renderer)
			.setDuration(90000L)
			.setActiveColor(context.getResources().getColor(R.color.timer_filled))
			.setInactiveColor(context.getResources().getColor(R.color.timer_empty))
			.addCallback(new Runnable() { public void run() {
				LogX.log(TAG, "Countdown done");
			}})
			.start();
		renderer.add2dGeometry(countdown);

	}

	public final Controls getControls() {
		return controls;
	}

	public final CountdownGeometry getCountdown() {
		return countdown;
	}

}
