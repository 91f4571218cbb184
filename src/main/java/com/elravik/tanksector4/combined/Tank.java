/*
 * Assembles one tank: its geometry, movement controller, dust trail, health meter, bullets,
 * explosion particles, shield, sounds and stats. The constructor adds the visible parts to the
 * renderer and the controllers to its per-frame draw listeners. A role is chosen afterwards by
 * makePlayer (on-screen controls plus camera follow), makeEnemy (AI), makeAiControlledPlayer (AI,
 * camera follow and control reporting) or makePeer. addPeer links tanks so they block each other's
 * movement and can be hit by each other's bullets. A hit looks up the target in the peers map and
 * calls its takeHit, which drains health and, once health would go below zero and every kill-shot
 * listener agrees, respawns the target and credits the shooter with a kill.
 */
package com.elravik.tanksector4.combined;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;

import com.elravik.lib.LogX;
import com.elravik.lib.SoundLib;
import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.elravik.tanksector4.R;
import com.elravik.tanksector4.TankStats;
import com.elravik.tanksector4.ai.SimpleAi;
import com.elravik.tanksector4.controller.BulletController;
import com.elravik.tanksector4.controller.MeterController;
import com.elravik.tanksector4.controller.TankController;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry3d.BulletGeometry;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.MeterGeometry;
import com.elravik.tanksector4.gl.geometry3d.ParticleSystem;
import com.elravik.tanksector4.gl.geometry3d.ShieldGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;
import com.elravik.tanksector4.gl.geometry3d.TrailGeometry;
import com.elravik.tanksector4.util.ExtractControlValues;
import com.elravik.tanksector4.util.LineOfSight;
import com.elravik.tanksector4.util.PathFinder;
import com.elravik.tanksector4.util.RespawnLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tank {

// private constants

	private static final String TAG = "Tank";

// private classes

	private static final class EncodedData {
	}

// public interfaces

	public interface KillShotListener {
		public boolean allowKill(Tank sourceTank, Tank destinationTank);
	}

// private variables

	private final Context context;
	private final Renderer renderer;
	/**
	 * Maps each peer's geometry, as reported by bullet hits, back to the Tank that must take the
	 * hit.
	 */
	private final Map<TankGeometry, Tank> peers = new HashMap<TankGeometry, Tank>();
	/**
	 * Same peers as a list, reshuffled on every addPeer.
	 */
	private final List<TankGeometry> peerGeometries = new ArrayList<TankGeometry>();
	private final EncodedData[] encodedData = new EncodedData[4];
	/**
	 * Consulted on a fatal hit; each listener may veto the kill.
	 */
	private final List<KillShotListener> killShotListeners = new ArrayList<KillShotListener>();
	private final Renderer.OnDrawListener drawListener;
	private final SoundLib sound;
	private final TankGeometry tankGeometry;
	private final TankController tankController;
	private final TrailGeometry trail;
	private final MeterGeometry healthMeter;
	private final MeterController healthMeterController;
	private final BulletGeometry bulletGeometry;
	private final BulletController bulletController;
	private final ParticleSystem particles;
	private final ShieldGeometry shield;
	private final TankStats stats = new TankStats();

// private functions

	private synchronized boolean takeHit(Tank sourceTank) {
		// Each hit costs one point. From the maximum of 20, twenty hits bring health down to 0,
		// and the twenty-first computes -1, which takes the kill branch.
		float hp = healthMeter.getValue() - 1.0f;
		healthMeterController.markUsed();
		if (hp >= 0) {
			healthMeter.setValue(hp);
			return false;
		} else {
			boolean allowResult = true;
			for (int i = 0; i < killShotListeners.size(); i++) {
				KillShotListener listener = killShotListeners.get(i);
				// &= still calls every listener even after one refuses, and with no listeners the
				// kill is allowed.
				allowResult &= listener.allowKill(sourceTank, this);
			}
			if (allowResult) {
				// This is the only branch that returns true, and the shooter counts that as a
				// kill.
				respawn();
				return true;
			} else {
				return false;
			}
		}
	}

// public functions

	public Tank(BaseLifecycleActivity activity, final MapGeometry wallGeometry, final MapGeometry floorGeometry, final Renderer renderer) {

		// keeps the camera on this tank
		drawListener = new Renderer.OnDrawListener() {
			// Centres the camera on this tank. It runs each frame only after makePlayer or
			// makeAiControlledPlayer registers it, and otherwise once per draw() call.
			@Override public void update() {
				float x = tankGeometry.getX();
				float y = tankGeometry.getY();
				renderer.setLookAt(x, y);
				renderer.updateEyePosition();
			}
		};

		// store variables
		this.context = activity.getApplicationContext();
		this.renderer = renderer;
		for (int i = 0; i < encodedData.length; i++) encodedData[i] = new EncodedData();

		// setup tank sounds
		this.sound = new SoundLib.Builder(activity)
			.addSound(R.raw.shoot10d,   R.raw.shoot10d, 0.4f, false)
			.addSound(R.raw.explode,    R.raw.explode,  0.6f, false)
			.build(activity.getLifecycleHelper());

		// map size for the particle system
		int mapW = wallGeometry.getWidth();
		int mapH = wallGeometry.getHeight();

		// create tank
		tankGeometry = new TankGeometry(context).setHeight(-1.0f);
		renderer.add3dGeometry(tankGeometry);
		tankController = new TankController(tankGeometry, wallGeometry, floorGeometry)
			.addListener(new TankController.TankListener() {
				// Every call counts a death. A relocating end also counts as self-inflicted and
				// stays silent; otherwise the explosion plays at a volume scaled by distance from
				// the camera.
				@Override public void onMoveEnded(boolean relocating, int currentPointIndex) {
					stats.deaths++;
					if (relocating) {
						stats.selfInflicted++;
					} else {
						try {
							float volume = soundVolume(R.raw.explode);
							LogX.log(TAG, "TankController.onDeath: sound enabled=" + sound.isEnabled() + " scale=" + volume);
							sound.play(R.raw.explode);
						} catch (IllegalStateException e) {
							LogX.log(TAG, e.toString(), e);
						}
					}
				}
				@Override public void onStopped() {
					healthMeter.setValue(healthMeter.getMaxValue());
				} // restore full health
				@Override public void onPathComplete() {}
			});
		renderer.addOnDrawListener(tankController);

		// trailing dust under wheels
		trail = new TrailGeometry(tankGeometry, floorGeometry)
			.setHeight(-0.99f)
			.setColor(context.getResources().getColor(R.color.trail));
		// The trail's -0.99 height sits just above the -1.0 height given to the tank.
		renderer.add3dGeometry(trail);
		renderer.addOnDrawListener(trail);

		// health meter
		healthMeter = new MeterGeometry(tankGeometry, 0)
			.setFillColor(context.getResources().getColor(R.color.health_filled))
			.setBackgroundColor(context.getResources().getColor(R.color.health_empty))
			.setZ(-0.69f)
			.setMaxValue(20)
			.setValue(20);
		renderer.add3dGeometry(healthMeter);
		healthMeterController = new MeterController(healthMeter).setRate(1.0f);
		renderer.addOnDrawListener(healthMeterController);

		// bullets
		bulletGeometry = new BulletGeometry().setZOffset(tankGeometry.getTopHeight());
		// Bullets start at the tank's top height, which is read once here.
		renderer.add3dGeometry(bulletGeometry);
		bulletController = new BulletController(bulletGeometry, tankGeometry, wallGeometry)
			.setWobble(5.0f)
			.addListener(new BulletController.BulletListener() {
				@Override public final void onAngleChanged(float turretDirection) {
					// fire event
					stats.shotsFired++;
					try {
						// Called only for its side effect of setting the shot volume from the
						// distance to the camera.
						soundVolume(R.raw.shoot10d);
						// Only one looping shot sound runs at a time; later angle changes while it
						// plays just count the shot and refresh its volume.
						if (!sound.isPlaying(R.raw.shoot10d)) {
							sound.setLooping(R.raw.shoot10d, true);
							sound.play(R.raw.shoot10d, 0);
						}
					} catch (IllegalStateException e) {
						LogX.log(TAG, e.toString(), e);
					}
				}
				@Override public void onReset() {
					try {
						// Stops the shot sound from repeating once firing is reset.
						sound.setLooping(R.raw.shoot10d, false);
					} catch (IllegalStateException e) {
						LogX.log(TAG, e.toString(), e);
					}
				}
				@Override public final void onTankHit(final float x, final float y, TankGeometry tankHit) {
					// The hit arrives after the GL thread posted it. A target that has stopped since
					// then takes no hit, as BulletController reports none on a stopped tank.
					if (!tankHit.isMoving()) return;
					// kill shot tracking
					stats.shotsHit++;
					// peers.get returns null for a tank that was never added as a peer, and then
					// only shotsHit changes.
					final Tank tank = peers.get(tankHit);
					if (tank != null && tank.takeHit(Tank.this)) {
						stats.kills++;
					}
				}
				@Override public final void onMapHit(final float x, final float y) {}
			});
		renderer.addOnDrawListener(bulletController);

		// explosions
		particles = new ParticleSystem(mapW, mapH, 100)
			.setColor(Color.YELLOW)
			.setFloor(-1.0f);
		renderer.add3dGeometry(particles);

		// protective shield
		shield = new ShieldGeometry(tankGeometry, healthMeter)
			.setColor(context.getResources().getColor(R.color.shield));
		renderer.add3dGeometry(shield);

	}

	/**
	 * Runs the camera-follow step once on demand, whether or not it is registered with the
	 * renderer.
	 */
	public final void draw() {
		drawListener.update();
	}

	public final SoundLib getSound() {
		return sound;
	}

	public final TankStats getStats() {
		return stats;
	}

	public final TankGeometry getTankGeometry() {
		return tankGeometry;
	}

	public final Tank makePeer() {
		LogX.log(TAG, "makePeer");
		// Colours the tank as an enemy and disables its controller, without attaching any AI or
		// controls.
		tankGeometry.setColor(this.context.getResources().getColor(R.color.enemy));
		tankController.setEnabled(false);
		return this;
	}

	public final Tank ping() {
		SystemClock.elapsedRealtime();
		return this;
	}

	public final synchronized Tank setRespawnLocation(final RespawnLocation respawnLocation) {
		// On each move end, picks the spawn that RespawnLocation reports as farthest, written into
		// a point reused across calls, and makes it the controller's target.
		tankController.addListener(new TankController.TankListener() {
			final PointF point = new PointF();
			@Override
			public void onMoveEnded(boolean relocating, int currentPointIndex) {
				PointF spawn = respawnLocation.pickFarthestSpawn(point);
				tankController.setTarget(spawn.x, spawn.y);
			}
			@Override public void onPathComplete() { }
			@Override public void onStopped()      { }
		});
		return this;
	}

	public final synchronized Tank addPeer(Tank peer) {
		if (peer == null) throw new IllegalArgumentException();
		if (peer == this) throw new IllegalArgumentException();
		// Rejects null, self and a peer added twice, so each geometry maps to exactly one tank.
		if (peers.containsKey(peer.tankGeometry)) throw new IllegalStateException();
		// The peer becomes an obstacle for movement and a target for this tank's bullets.
		tankController.addBlocker(peer.tankGeometry);
		bulletController.addTank(peer.tankGeometry);
		peers.put(peer.tankGeometry, peer);
		peerGeometries.add(peer.tankGeometry);
		// Shuffling randomises which enemy the AI checks first, since SimpleAi fires at the first
		// moving one in sight.
		Collections.shuffle(peerGeometries);
		return this;
	}

	public final Tank makePlayer(final Controls controls) {
		LogX.log(TAG, "makePlayer");
		controls.addListener(tankController);
		controls.addListener(bulletController);
		// Controls are disabled when a move ends and enabled again when the tank stops.
		tankController.addListener(new TankController.TankListener() {
			@Override public void onMoveEnded(boolean relocating, int currentPointIndex) {
				controls.setEnabled(false);
			}
			@Override public void onStopped() {
				controls.setEnabled(true);
			}
			@Override public void onPathComplete() {}
		});
		tankGeometry.setColor(this.context.getResources().getColor(R.color.player));
		renderer.addOnDrawListener(drawListener);
		return this;
	}

	public final Tank makeEnemy(PathFinder pathFinder, LineOfSight lineOfSight) {
		LogX.log(TAG, "makeEnemy");
		tankGeometry.setColor(this.context.getResources().getColor(R.color.enemy));
		// SimpleAi keeps the peerGeometries list object itself, so peers added after this call are
		// still targeted.
		new SimpleAi(pathFinder, lineOfSight, renderer)
			.attach(tankGeometry, tankController, bulletController)
			.setEnemies(peerGeometries);
		return this;
	}

	public final Tank makeAiControlledPlayer(PathFinder pathFinder, LineOfSight lineOfSight, Controls.OnControlsChangedListener listener) {
		LogX.log(TAG, "makeAiControlledPlayer");
		tankGeometry.setColor(this.context.getResources().getColor(R.color.player));
		renderer.addOnDrawListener(drawListener);
		new SimpleAi(pathFinder, lineOfSight, renderer)
			.attach(tankGeometry, tankController, bulletController)
			.setEnemies(peerGeometries);
		// report the AI's control values to the listener
		new ExtractControlValues(tankGeometry, bulletController, renderer)
			.addListener(listener);
		return this;
	}

	public synchronized void respawn() {
		// Health is set to zero here; the constructor's onStopped listener is what refills it.
		healthMeter.setValue(0.0f);
		healthMeterController.markUsed();
		tankController.stopMovement();
		particles.explode(tankGeometry.getX(), tankGeometry.getY(), tankGeometry.getTopHeight());
	}

	private synchronized float soundVolume(int soundId) {
		// Volume falls linearly with distance from the camera's look-at point and never drops
		// below 0.1. At distance 2 it is 1 - 2/5 = 0.6, and at 4.5 or more it is 0.1.
		float dx = tankGeometry.getX() - renderer.getLookAtX();
		float dy = tankGeometry.getY() - renderer.getLookAtY();
		float dr = (float)Math.sqrt(dx * dx + dy * dy);
		float volume = Math.max(1.0f - dr / 5.0f, 0.1f);
		sound.setVolume(soundId, volume);
		return volume;
	}

}
