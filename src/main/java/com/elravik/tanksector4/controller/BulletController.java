/*
 * Simulates up to 100 bullets fired from one shooter tank. Shots enter through
 * onControlsChanged(), through the fire loop in update(), or through fire() directly, and all of
 * them share the lastFireTime throttle and fireAngle under the object lock. Each frame, update()
 * tests every flying bullet against an enlarged map rectangle, the map's collision mask and the
 * registered target tanks. It then moves the survivors along straight lines computed from their
 * start times. Bullet state sits in parallel arrays used as a ring of slots whose indexes are also
 * BulletGeometry slot indexes, and events reach listeners through a Handler on the looper of the
 * thread that built this controller.
 */
package com.elravik.tanksector4.controller;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry3d.BulletGeometry;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.util.ArrayList;
import java.util.List;

public final class BulletController implements Renderer.OnDrawListener, Controls.OnControlsChangedListener {

    private static final String logTag = "BulletController";

    /**
     * Serves both as the throttle for fire(0, ...) and as the step of the fire loop in update(),
     * so sustained automatic fire yields 20 bullets per second.
     */
    private static final int MAX_TIMESTEP = 50;         // milliseconds between shots
    private static final float PIXELS_PER_MILLISECOND = 0.004f;

    /**
     * Slots are reused in ring order, so the 101st shot takes slot 0 again and replaces whatever
     * bullet was there, flying or not.
     */
    private static final int BULLET_MAX_COUNT = 100;

    private final List<BulletListener> listeners;
    private final PostToBulletListeners listenerPoster;

    private final BulletGeometry bulletGeometry;
    private final TankGeometry tankGeometry;        // shooter
    private final MapGeometry mapGeometry;

    private float wobble = 0;
    /**
     * Example: a shooter 50 units across gives 50 / 2 / 0.004 = 6250, plus 1, so 6251 ms;
     * backdating a shot by that puts it about 25 units from the muzzle point on its first update.
     */
    private final long timeBonus;                   // millis for a bullet to clear the shooter's bounds

    // bullet data (these arrays are treated as objects, for reuse)

    private final long[] bulletStartTimes;          // millis; 0 == bullet is not flying
    private final float[] bulletStartX;             // tank.x at the moment the shot was fired
    private final float[] bulletStartY;             // tank.y at the moment the shot was fired
    private final float[] bulletDirX;               // unit vector
    private final float[] bulletDirY;               // unit vector

    /**
     * 0 means firing is off: update() neither holds it to the clock nor auto-fires, and
     * onControlsChanged() with no fire angle puts it back to 0.
     */
    private long lastFireTime = 0;                  // can calculate constant rate of fire.
    /**
     * Stays -1 until onControlsChanged() supplies an angle; the fire loop in update() needs a
     * value other than -1.
     */
    private float fireAngle = -1;

    private int nextBulletIndex = 0;                // increment as cycling through arrays.

    private final List<TankGeometry> tanks;         // targets
    private final RectF bounds;

    public BulletController(BulletGeometry bulletGeometry, TankGeometry tankGeometry, MapGeometry mapGeometry) {
        listeners = new ArrayList<>();
        listenerPoster = new PostToBulletListeners(listeners);
        tanks = new ArrayList<>();
        bounds = new RectF();

        this.bulletGeometry = bulletGeometry;
        this.tankGeometry = tankGeometry;
        this.mapGeometry = mapGeometry;

        mapGeometry.getBounds(bounds);
        // A negative inset enlarges the rectangle: a 400 by 200 map gives inset -100, so bullets
        // are retired only beyond a 600 by 400 rectangle around the same centre.
        final float inset = -Math.max(bounds.width(), bounds.height()) / 4;
        bounds.inset(inset, inset);

        final RectF r = tankGeometry.getBounds(new RectF());
        final float biggestDimension = Math.max(r.width(), r.height());
        timeBonus = (long) (biggestDimension / 2 / PIXELS_PER_MILLISECOND) + 1;     // round up
        LogX.log(logTag, "BulletController: start time bonus = " + timeBonus);

        bulletStartTimes = new long[BULLET_MAX_COUNT];
        bulletStartX = new float[BULLET_MAX_COUNT];
        bulletStartY = new float[BULLET_MAX_COUNT];
        bulletDirX = new float[BULLET_MAX_COUNT];
        bulletDirY = new float[BULLET_MAX_COUNT];
    }

    /**
     * The amplitude in degrees of the sine offset that fire() adds to each shot's direction; 0 or
     * less disables it.
     */
    public final BulletController setWobble(float wobble) {
        this.wobble = wobble;
        return this;
    }

    /**
     * Only posts onReset to listeners; bullets already in flight keep flying.
     */
    public void reset() {
        listenerPoster.onReset();
    }

    public final synchronized BulletController addTank(TankGeometry tank) {
        if (tanks.contains(tank)) throw new IllegalStateException();
        tanks.add(tank);
        return this;
    }

    public final synchronized BulletController addListener(BulletListener listener) {
        if (listeners.contains(listener)) throw new IllegalStateException();
        listeners.add(listener);
        return this;
    }

    /**
     * direction is in degrees, with 0 pointing to negative y and 90 to positive x. A now of 0
     * means a live shot, so the clock is read and throttled. A non-zero now is a scheduled time
     * from update()'s fire loop or the caller; it skips the throttle and leaves lastFireTime to
     * the caller.
     */
    public BulletController fire(long now, float startX, float startY, float direction) {
        synchronized (this) {
            // now == 0: use the current time, at most one shot per MAX_TIMESTEP
            if (now == 0) {
                now = SystemClock.elapsedRealtime();
                if (now < lastFireTime + MAX_TIMESTEP) return this;
                this.lastFireTime = now;
            }
            listenerPoster.onAngleChanged(direction);

            if (wobble > 0) {
                // include a small rotation effect to offset the weapon shot direction
                long t = SystemClock.elapsedRealtime() / 2;
                // The phase moves one degree per 2 ms, a full sine cycle every 720 ms. At 1000 ms
                // of clock, t = 500 % 360 = 140 and sin(140°) ≈ 0.64, so the direction shifts by
                // 0.64 × wobble.
                t = t % 360;
                final double pi = Math.PI;
                double angle = t;
                angle *= pi;
                angle /= 180.0d;
                direction += (float) Math.sin(angle) * wobble;
                while (direction < 0) direction += 360.0f;
                while (direction >= 360.0f) direction -= 360.0f;
            }

            // initialize bullet and add to list

            int index = nextBulletIndex;
            nextBulletIndex = (nextBulletIndex + 1) % BULLET_MAX_COUNT;

            // Because of the backdating, update() places the bullet at least half the shooter's
            // larger side ahead of startX, startY.
            bulletStartTimes[index] = now - timeBonus;      // start the bullet just outside the shooter
            bulletStartX[index] = startX;
            bulletStartY[index] = startY;
            bulletDirX[index] = (float) (Math.sin(direction * Math.PI / 180.0d));
            // Axes have y growing downward: 0° gives (0, -1) and 90° gives (1, 0).
            bulletDirY[index] = -(float) (Math.cos(direction * Math.PI / 180.0d));

            bulletGeometry.setAngle(index, direction);
            // Until the next update() advances it, the geometry holds the bullet at the muzzle
            // point, and update() runs its hit tests on this position first.
            bulletGeometry.setPosition(index, startX, startY);
            bulletGeometry.setActive(index, true);
            return this;
        }
    }

    /**
     * Runs once per frame: the fire loop first, then, slot by slot, the hit tests on the position
     * set by the previous frame, followed by the move to the position for now.
     */
    @Override
    public final synchronized void update() {

        // check the Components for bullet interactions with other objects.
        // 1) bullet x,y is within bounds
        // 2) bullet x,y is not within map.mask
        // 3) bullet x,y is not centered on moving tank.x,y

        final long now = SystemClock.elapsedRealtime();

        // tank fires when it's moving, not when it's commanded to. (cycle resets)

        if (lastFireTime != 0 && !tankGeometry.isMoving()) lastFireTime = now;
        // While the shooter stands still, lastFireTime has just been set to now, so this loop does
        // nothing and no backlog builds up. Otherwise it catches up in 50 ms steps: 120 ms since
        // the last shot fires at +50 and +100 and keeps the 20 ms remainder for the next frame.
        if (lastFireTime != 0 && fireAngle != -1) {
            while (lastFireTime + MAX_TIMESTEP <= now) {
                lastFireTime += MAX_TIMESTEP;
                fire(lastFireTime, tankGeometry.getX(), tankGeometry.getY(), fireAngle);
            }
        }

        for (int i = 0; i < BULLET_MAX_COUNT; i++) {
            if (bulletStartTimes[i] != 0) {
                final float x = bulletGeometry.getX(i);
                final float y = bulletGeometry.getY(i);

                // 1) first check if a bullet went out of bounds

                if (!bounds.contains(x, y)) {
                    bulletStartTimes[i] = 0;
                    bulletGeometry.setActive(i, false);
                } else if (mapGeometry.isCollision(x, y)) {
                    // 2) bullet hit the map
                    bulletStartTimes[i] = 0;
                    bulletGeometry.setActive(i, false);
                    listenerPoster.onMapHit(x, y);
                } else {
                    // 3) check if bullet has hit one of the opponents
                    boolean hit = false;
                    // The first tank containing the point takes the bullet, and later tanks in the
                    // list are not tested.
                    for (int j = 0; j < tanks.size(); j++) {
                        final TankGeometry tank = tanks.get(j);
                        hit = tank.containsPoint(x, y);
                        if (hit) {
                            bulletStartTimes[i] = 0;
                            bulletGeometry.setActive(i, false);
                            if (tank.isMoving()) listenerPoster.onTankHit(x, y, tank);  // only report hits on moving tanks
                            break;
                        }
                    }
                }
            }

            // update
            if (bulletStartTimes[i] != 0) {
                // t includes timeBonus. Example: 100 ms after a shot with timeBonus 6251 and
                // direction (1, 0), dx = 6351 × 0.004 ≈ 25.4.
                long t = now - bulletStartTimes[i];
                final float dx = bulletDirX[i] * t * PIXELS_PER_MILLISECOND;
                final float dy = bulletDirY[i] * t * PIXELS_PER_MILLISECOND;
                final float x = bulletStartX[i] + dx;
                final float y = bulletStartY[i] + dy;
                bulletGeometry.setPosition(i, x, y);
            }
        }
    }

    /**
     * A fire angle of -1 ends firing: a lastFireTime of 0 halts update()'s fire loop, and
     * listeners get onReset. Any other angle is stored for the loop, and a shot goes out at once
     * if 50 ms have passed and the shooter is moving; that shot's non-zero lastFireTime is what
     * lets the loop run.
     */
    @Override
    public final synchronized void onControlsChanged(float moveAngle, float fireAngle) {
        if (fireAngle == -1) {
            lastFireTime = 0;
            reset();
        } else {
            this.fireAngle = fireAngle;
            final long now = SystemClock.elapsedRealtime();
            if (now - lastFireTime >= MAX_TIMESTEP && tankGeometry.isMoving()) {
                lastFireTime = now;
                fire(now, tankGeometry.getX(), tankGeometry.getY(), fireAngle);
            }
        }
    }

    /**
     * Turns calls from the render thread into Messages, and handleMessage then calls every
     * listener on the Handler's looper thread. Coordinates travel as ints scaled by 1000 and
     * truncated, so 12.3456 arrives as 12.345.
     */
    private static final class PostToBulletListeners extends Handler implements BulletListener {
        private final List<BulletListener> listeners;

        // posts events from the gl thread to the listeners,
        // floats are sent as int arguments scaled by 1000

        @Override
        public void onTankHit(float x, float y, TankGeometry tank) {
            sendMessage(obtainMessage(0x4,           // onTankHit
                    (int) (x * 1000.0f),
                    (int) (y * 1000.0f), tank));
        }

        @Override
        public void onMapHit(float x, float y) {
            sendMessage(obtainMessage(0x3,           // onMapHit
                    (int) (x * 1000.0f),
                    (int) (y * 1000.0f)));
        }

        @Override
        public void onAngleChanged(float angle) {
            sendMessage(obtainMessage(0x1,
                    (int) (angle * 1000.0f), -1));
        }

        @Override
        public void onReset() {
            sendMessage(obtainMessage(0x2));
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without arguments carry 0 in arg1 and arg2 and a null obj, so for onReset
            // this decodes to 0, 0 and a null tank, which that case ignores.
            final int x = msg.arg1;
            final int y = msg.arg2;
            final float p = (1.0f * x / 1000.0f);
            final float q = (1.0f * y / 1000.0f);
            final TankGeometry tank = (TankGeometry) msg.obj;
            for (int i = 0; i < listeners.size(); ++i) {
                final BulletListener listener = listeners.get(i);
                switch (msg.what) {
                    case 0x4:   // onTankHit(x, y, tank)
                        listener.onTankHit(p, q, tank);
                        break;
                    case 0x3:   // onMapHit(x, y)
                        listener.onMapHit(p, q);
                        break;
                    case 0x2:   // onReset()
                        listener.onReset();
                        break;
                    case 0x1:   // onAngleChanged(angle)
                        listener.onAngleChanged(p);
                        break;
                    default:
                        throw new IllegalArgumentException("bad what: " + msg.what);
                }
                super.handleMessage(msg);
            }
        }

        private PostToBulletListeners(List<BulletListener> listeners) {
            this.listeners = listeners;
        }
    }

    public interface BulletListener {
        void onTankHit(float x, float y, TankGeometry tank);

        void onMapHit(float x, float y);

        void onAngleChanged(float angle);

        void onReset();
    }
}
