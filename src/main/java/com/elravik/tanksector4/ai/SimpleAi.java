/*
 * Drives a tank automatically: it may send the tank along a path to a random walkable point, and
 * it aims and fires at the first moving enemy in direct line of sight. The constructor registers
 * for per-frame draw callbacks and sets the ready flag after one second. onPathComplete and
 * onStopped set the flag again, and the next update consumes it to pick a fresh destination.
 * attach and setEnemies must run before the first update, which reads both the tank and the enemy
 * list.
 */
package com.elravik.tanksector4.ai;

import android.graphics.PointF;
import android.os.Handler;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.controller.BulletController;
import com.elravik.tanksector4.controller.TankController;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;
import com.elravik.tanksector4.util.LineOfSight;
import com.elravik.tanksector4.util.PathFinder;

import java.util.ArrayList;
import java.util.List;

public class SimpleAi
	implements TankController.TankListener,
	           Renderer.OnDrawListener
{

// private constants

	private static final String TAG = "SimpleAi";

// private variables

	private final PathFinder pathFinder;
	private final LineOfSight lineOfSight;
	private TankController tankController;
	private BulletController bulletController;
	private TankGeometry tankGeometry;
	// AI logic
	private List<TankGeometry> enemies;
	private final PointF targetPoint = new PointF();
	private final List<PointF> pathPoints = new ArrayList<>();
	private final BadAim badAim = new BadAim(); // makes AI aiming inaccurate
	private       boolean ready = false; // is it time for the main loop to do stuff?

// private functions

	private synchronized void goSomewhereRandom() {

		float fromX = tankGeometry.getX();
		float fromY = tankGeometry.getY();
		// targetPoint and pathPoints are passed in as buffers that are reused on every call.
		PointF toPoint = pathFinder.randomPoint(targetPoint);
		float toX = toPoint.x;
		float toY = toPoint.y;
		List<PointF> path = pathFinder.findPath(fromX, fromY, toX, toY, pathPoints);
		// Logs both endpoints and whether each is walkable, to show why no usable path came back.
		if (path == null || path.size() == 0) {
			LogX.log(TAG, "goSomewhereRandom: ("
				+ fromX + ", " + fromY + ") -> ("
				+ toX + ", " + toY + ") |n|=" + (path != null ? path.size() : 0));
			LogX.log(TAG, "isLegal src=" + pathFinder.isWalkable(fromX, fromY) + " dst=" + pathFinder.isWalkable(toX, toY));
		}
		tankController.followPath(path, 1.0f);

	}

// TankListener interface

	@Override
	public final void onMoveEnded(boolean relocating, int currentPointIndex) {
		// no-op
	}

	@Override
	public final void onPathComplete() {
		ready = true;
	}

	@Override
	public final void onStopped() {
		ready = true;
	}

// public functions

	public SimpleAi(PathFinder pathFinder, LineOfSight lineOfSight, Renderer renderer) {
		this.pathFinder = pathFinder;
		this.lineOfSight = lineOfSight;
		renderer.addOnDrawListener(this);
		// pick the first destination after one second
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = true;
			}
		}, 1000);
	}

	public SimpleAi attach(TankGeometry tankGeometry, TankController tankController, BulletController bulletController) {
		this.tankGeometry = tankGeometry;
		this.tankController = tankController;
		this.bulletController = bulletController;
		this.tankController.addListener(this);
		return this;
	}

	public SimpleAi setEnemies(List<TankGeometry> enemies) {
		this.enemies = enemies;
		return this;
	}

	@Override
	public final void update() {

		// if this tank is not moving, stop firing
		if (!tankGeometry.isMoving()) {
			bulletController.reset();
			return;
		}

		// update AI
		if (ready) {
			ready = false;
			goSomewhereRandom();
		}

		// consider shooting at enemies
		boolean isAiming = false;
		for (int i = 0; i < enemies.size(); i++) {
			TankGeometry enemy = enemies.get(i);
			float myX = tankGeometry.getX();
			float myY = tankGeometry.getY();
			float eX = enemy.getX();
			float eY = enemy.getY();
			if (!enemy.isMoving()) continue;
			// look for direct line of sight
			if (lineOfSight.hasLineOfSight(myX, myY, eX, eY)) {
				// Taken together, the three steps give aim = 90 + the math angle from this tank to
				// the enemy. An enemy straight along +x (atan2 = 0°) gives 450, which wraps to 90;
				// an enemy along +y gives 540, which wraps to 180. BadAim then adds an error of 15
				// to 30 degrees either way, shrinking to zero over 750 ms.
				double at = -(float)(Math.atan2(eY - myY, eX - myX) * 180.0d / Math.PI) + 90.0f;
				float aimDegrees = (float)at - 180.0f;
				aimDegrees = 360.0f - aimDegrees;
				// add randomized error to the aim at a new target
				aimDegrees += badAim.aimError(enemy);
				// wrap into [0, 360)
				while (aimDegrees <   0.0f) aimDegrees += 360.0f;
				while (aimDegrees >= 360.0f) aimDegrees -= 360.0f;
				tankGeometry.setTurretDirection(aimDegrees);
				bulletController.fire(0, myX, myY, aimDegrees);
				isAiming = true;
				break; // aim & fire at first live-checked enemy
			}
		}
		// No enemy was both moving and in sight, so any firing is cancelled.
		if (!isAiming) {
			bulletController.reset();
		}

	}

}
