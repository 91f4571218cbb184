/*
 * Drives one tank under the object lock, stepped by update() each frame. That covers manual
 * driving along the latest control heading with sliding around obstacles, a height transition that
 * lowers or raises the tank, path following along a smoothed route, and a turret that swings back
 * to the hull when not aimed. A move ends through finishMovement() or stopMovement(), which post
 * onMoveEnded and start lowering. Once lowered, updateHeight() hides the tank and, if enabled,
 * runs a two-point path to targetPoint; when that path ends, beginMoveToTarget() shows and raises
 * the tank there, and the finished raise restores motion and posts onStopped. Listener events run
 * on the looper of the thread that built the controller.
 */
package com.elravik.tanksector4.controller;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.util.ArrayList;
import java.util.List;

public final class TankController implements Controls.OnControlsChangedListener, Renderer.OnDrawListener {

    private static final String logTag = "TankController";

    private final TankGeometry tank;
    private final MapGeometry obstacleMap;
    private final MapGeometry boundsMap;
    /**
     * Where the tank reappears after a return trip; it starts as the tank's initial position and
     * changes only through setTarget().
     */
    private final PointF targetPoint = new PointF();

    private final List<TankListener> listeners;
    private final PostToTankListeners listenerPoster;

    /**
     * updateHeight() treats -1 as a finishing lowering and any other value as a raise, then sets
     * it to 0.
     */
    private int driveState;                 // 1 = raising, -1 = lowering, 0 = idle

    /**
     * 0 means no drag is running, which makes updateDrag() return at once; otherwise this is the
     * time dragAnchor was last set.
     */
    private long lastDragTime = 0;
    /**
     * Drag positions are recomputed as dragAnchor + dragVelocity × elapsed × 0.002, so every slide
     * or stop must re-anchor both this and lastDragTime.
     */
    private final PointF dragAnchor = new PointF();
    private final PointF dragVelocity = new PointF();
    /**
     * Set by onControlsChanged() and consumed by captureDragStart() on the next frame, so a new
     * heading takes effect from wherever updateDrag() left the tank.
     */
    private boolean pendingHeading = false;
    private final PointF headingVector = new PointF();  // unit vector of the latest move angle.
    private boolean turretTracking = true;

    /**
     * 0 before the first frame, which makes updateTurret()'s first step so large that the turret
     * snaps to the hull.
     */
    private long lastTickTime = 0;          /* time of the previous update. */
    private long stopTime = 0;              /* !0 means: a raise or lower transition is running. */

    private final RectF tankBounds = new RectF();
    private final RectF nearbyBounds = new RectF();
    private final RectF horizontalStrip = new RectF();
    private final RectF verticalStrip = new RectF();
    private final List<TankGeometry> blockers = new ArrayList<>();
    /**
     * isClear() sets this to the moving tank that blocked, to null on a clear result, and leaves
     * it unchanged when an obstacle blocks.
     */
    private TankGeometry blocker = null;

    /**
     * null means no path is being followed, and advancePath() then does nothing.
     */
    private List<PointF> path = null;
    private float pathSpeed = 1.0f;
    private int pathIndex = 0;                  // like element[elementIndex] is point, and element[elementIndex + 1] is next point
    private long pathSegmentStart = 0;          // start time of the current segment
    /**
     * Marks the current path as the return trip from followToTarget(); its end raises the tank at
     * the target instead of posting onPathComplete.
     */
    private boolean followingPath = false;      // true while moving to the target point.
    private boolean enabled = true;
    /**
     * Incremented for each ended move and sent with onMoveEnded, so the first report carries 1.
     */
    private int sequence = 0;
    /**
     * Built once on the first return trip from startPoint and endPoint; later trips change those
     * two points in place.
     */
    private final List<PointF> returnPath = new ArrayList<>();
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();

    public TankController(TankGeometry tank, MapGeometry obstacleMap, MapGeometry boundsMap) {
        listeners = new ArrayList<>();
        listenerPoster = new PostToTankListeners(listeners);
        this.tank = tank;
        this.obstacleMap = obstacleMap;
        this.boundsMap = boundsMap;
        this.targetPoint.set(this.tank.getX(), this.tank.getY());
    }

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public final TankController setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Only stores the point, which is used at the next return trip and by beginMoveToTarget().
     */
    public final synchronized TankController setTarget(float targetX, float targetY) {
        targetPoint.set(targetX, targetY);
        return this;
    }

    /**
     * Jumps the tank to targetPoint and starts a raise: driveState 1 with stopTime set to now
     * makes updateHeight() climb from -2 to -1.
     */
    public void beginMoveToTarget() {
        final long now = SystemClock.elapsedRealtime();

        tank.setX(targetPoint.x).setY(targetPoint.y);
        stopTime = now;
        driveState = 1;
        tank.setVisible(true);
    }

    /**
     * Reports an interrupted move (false), then lowers the tank; finishMovement() does the same
     * reporting true. After lowering, updateHeight() sends the tank along a path to the target if
     * enabled.
     */
    public final synchronized void stopMovement() {
        sequence += 1;
        listenerPoster.onMoveEnded(false, sequence);
        stopMoving();
    }

    /**
     * Tanks checked by isClear(), where only those reporting isMoving() can block; adding one
     * twice throws IllegalStateException.
     */
    public final synchronized TankController addBlocker(TankGeometry blocker) // used for collision detection
    {
        if (blockers.contains(blocker)) throw new IllegalStateException();
        blockers.add(blocker);
        return this;
    }

    public final synchronized void finishMovement() {
        sequence += 1;
        listenerPoster.onMoveEnded(true, sequence);
        stopMoving();
    }

    // ----------------------------------------------------------------------
    // Path-following
    // ----------------------------------------------------------------------

    private void followToTarget() {
        // When disabled, nothing follows the lowering: the tank keeps its visibility, no return
        // path starts and no later raise happens.
        if (!enabled) return;
        this.tank.setVisible(false);
        followingPath = true;

        // returnPath holds startPoint and endPoint, which are reused for every move.

        startPoint.set(tank.getX(), tank.getY());
        endPoint.set(targetPoint.x, targetPoint.y);
        if (returnPath.isEmpty()) {
            returnPath.add(startPoint);
            returnPath.add(endPoint);
        }
        // Speed 4 gives 0.008 units per ms, so a 100-unit return trip takes 12500 ms.
        followPath(returnPath, 4.0f);
    }

    private void resumeAfterStop() {
        final long now = SystemClock.elapsedRealtime();
        stopTime = 0;        // reset for next time

        // manual driving needs a new drag reference point
        if (lastDragTime != 0) {
            // The tank has been moved to the target, so without a new anchor updateDrag() would
            // compute from the old drag start and pull it back.
            dragAnchor.set(tank.getX(), tank.getY());
            lastDragTime = now;
        }

        // restore animation if stopped
        tank.setMoving(true);

        // broadcast stopped
        listenerPoster.onStopped();
    }

    /**
     * Dropping the path stops advancePath(). setMoving(false) halts updateDrag() and makes this
     * tank ignored by other tanks' isClear() checks and by BulletController's hit events.
     */
    private synchronized void stopMoving() {
        path = null;
        stopTime = SystemClock.elapsedRealtime();
        driveState = -1;
        tank.setMoving(false);
    }

    /**
     * Height runs between -1 and -2 at 0.0015 per ms, so a transition takes about 667 ms; 333 ms
     * into lowering, elapsed is 0.5 and height is -1.5.
     */
    private void updateHeight(long now) {
        if (stopTime == 0) return;
        final float a = 0.0015f;
        final float elapsed = (now - stopTime) * a;

        float height = (driveState < 0 ? -1.0f - elapsed : -2.0f + elapsed);
        height = Math.min(height, -1.0f);
        height = Math.max(height, -2.0f);
        tank.setHeight(height);

        // On completion, a finished lowering starts the return trip and a finished raise resumes
        // driving.
        if (elapsed < 1.0f) return;
        final boolean stopped = (driveState == -1);
        stopTime = 0;        // reset for next time
        driveState = 0;
        if (stopped) {
            followToTarget();
        } else {
            resumeAfterStop();
        }
    }

    // ----------------------------------------------------------------------
    // Autopilot
    // ----------------------------------------------------------------------

    private void updateTurret(long now) {
        // The turret turns 0.36 degrees per ms toward the hull direction, taking the shorter way.
        // With a 16 ms frame that is 5.76 degrees: turret 100 and hull 90 give delta 10 and turret
        // 94.24, while turret 80 and hull 90 give delta 350 and turret 85.76.
        if (!turretTracking) return;
        final float degreesInMilliseconds = 360.0f / 1000;    // characteristics of the turret motor
        final float degrees = (now - lastTickTime) * degreesInMilliseconds;

        float a = tank.getTurretDirection();        // turret angle
        float b = tank.getDirection();              // hull angle
        float delta = a - b;
        while (delta < 0) delta += 360.0f;

        // snap to the hull angle when close, else turn the turret towards it
        if (!(delta < degrees) && !(delta > 360.0f - degrees)) {
            if (delta < 180.0f) {
                b = a - degrees;
            } else {
                b = a + degrees;
            }
        }

        while (b < 0) b += 360.0f;
        while (b >= 360.0f) b -= 360.0f;
        tank.setTurretDirection(b);
    }

    /**
     * Starts at the first point with the segment clock set to now. advancePath() reads
     * path.get(pathIndex + 1), so a path needs at least two points, and the list is kept as given
     * until the path ends or stopMoving() drops it. A null or empty path finishes at once: a
     * return trip raises the tank at the target, and any other path posts onPathComplete.
     */
    public final synchronized TankController followPath(List<PointF> path, float speed) {
        // path is a list of points, speed scales the base speed of 0.002 units per millisecond.

        if (path == null || path.isEmpty()) {
            LogX.log(logTag, "followPath: null or empty path, triggering done callback");
            if (followingPath) {
                followingPath = false;
                beginMoveToTarget();
            } else {
                listenerPoster.onPathComplete();
            }
            return this;
        }

        pathSegmentStart = SystemClock.elapsedRealtime();
        pathIndex = 0;
        this.path = path;
        this.pathSpeed = speed;

        return this;
    }

    // places the tank on the path: straight lines on the first and last half segments,
    // quadratic curves around the inner points

    private void setPathPosition(List<PointF> path, float position) {
        // position is pathIndex plus the covered fraction of that segment; p, q and r are the
        // points before, nearest to and after it, clamped at both ends.
        int index = (int) position;
        if (position - index >= 0.5f) index++;      // nearest point
        PointF p = path.get(index > 0 ? index - 1 : 0);
        PointF q = path.get(index);
        final PointF r = path.get(index < path.size() - 1 ? index + 1 : path.size() - 1);
        double x, y;

        // Within half a segment of either end, the tank moves on a straight line, so the route
        // starts and stops exactly at the end points; at position 0.3 it is 30% along the first
        // segment.
        if (position < 0.5f || position > path.size() - 1.5f) {
            if (position < 0.5f) {
                p = q;
                q = r;
            } else {
                position -= path.size() - 2.0f;
            }
            final float dx = q.x - p.x;
            final float dy = q.y - p.y;
            tank.setX(p.x + dx * position).setY(p.y + position * dy);
            // Converts atan2 to the tank's heading, which works out to 90 + atan2 in degrees:
            // moving along +x gives 90, and moving along -y gives 0.
            float degrees = 360.0f - (-(float) (Math.atan2(dy, dx) * 180.0 / Math.PI) + 90.0f - 180.0f);
            while (degrees < 0) degrees += 360.0f;
            while (degrees >= 360.0f) degrees -= 360.0f;
            tank.setDirection(degrees);
            return;
        }

        // a1 goes from 0 to 1 as position moves from the midpoint before q to the midpoint after
        // it. The curve is a quadratic Bezier from the midpoint of p and q, pulled toward q, to
        // the midpoint of q and r; at position equal to index, a1 = 0.5 and the point weighs those
        // three by 0.25, 0.5 and 0.25.
        final double a1 = 1.0 - (index + 0.5 - position);
        final double a2 = 1.0 - a1;

        x = (p.x + q.x) / 2;
        y = (p.y + q.y) / 2;
        x = x * a2 * a2;
        y = y * a2 * a2;

        double xx = q.x;
        double yy = q.y;
        xx = 2 * xx * a2 * a1;
        yy = 2 * yy * a2 * a1;
        x += xx;
        y += yy;

        xx = (q.x + r.x) / 2;
        yy = (q.y + r.y) / 2;
        xx = xx * a1 * a1;
        yy = yy * a1 * a1;
        x += xx;
        y += yy;

        tank.setX((float) x).setY((float) y);

        // direction from the curve's derivative

        x = (p.x + q.x) / 2;
        y = (p.y + q.y) / 2;
        x = x * (a1 - 1.0);
        y = y * (a1 - 1.0);

        xx = q.x;
        yy = q.y;
        xx = xx * ((2 * a1) - 1);
        yy = yy * ((2 * a1) - 1);
        x -= xx;
        y -= yy;

        xx = (q.x + r.x) / 2;
        yy = (q.y + r.y) / 2;
        xx = xx * a1;
        yy = yy * a1;
        x += xx;
        y += yy;

        x *= 2;
        y *= 2;

        float degrees = 360.0f - (-(float) (Math.atan2(y, x) * 180.0 / Math.PI) + 90.0f - 180.0f);
        while (degrees < 0) degrees += 360.0f;
        while (degrees >= 360.0f) degrees -= 360.0f;
        tank.setDirection(degrees);
    }

    /**
     * Elapsed time since pathSegmentStart gives the fraction of the current segment, and segments
     * already fully covered are skipped in the loop. A new segment's clock starts at now, so time
     * past the end of the previous one is not carried over.
     */
    private void advancePath(long now) {
        if (path == null) return;
        boolean pathFinished = false;
        float fraction;
        PointF p, q;

        while (true) {
            p = path.get(pathIndex);
            q = path.get(pathIndex + 1);

            // fraction of the segment covered at 0.002 units per millisecond times pathSpeed
            final float dx = q.x - p.x;
            final float dy = q.y - p.y;
            final float distance = (float) Math.sqrt(dx * dx + dy * dy);
            final long segmentDuration = now - pathSegmentStart;
            // Zero-length segments count as covered. Example: a 50-unit segment at speed 4 is done
            // after 6250 ms and is halfway at 3125 ms.
            fraction = (distance > 0) ? (segmentDuration * 0.002f * pathSpeed / distance) : 1.0f;

            if (fraction < 0.0f) fraction = 0.0f;

            if (fraction < 1.0f) {
                break;
            }

            // advance a segment
            pathIndex += 1;

            // if this was the last line segment, then done

            if (pathIndex > path.size() - 2) {
                path = null;
                pathFinished = true;
                // The last point is placed exactly, and the heading keeps its last value.
                tank.setX(q.x).setY(q.y);
                break;
            }

            // otherwise set up next segment, and recalculate path position
            pathSegmentStart = now;
        }

        if (path == null) {
            // No path was running, so there is nothing to report.
            if (!pathFinished) return;
            if (followingPath) {
                followingPath = false;
                beginMoveToTarget();
            } else {
                listenerPoster.onPathComplete();
            }
        } else {
            float position = pathIndex + fraction;
            setPathPosition(path, position);
        }
    }

    // ----------------------------------------------------------------------
    // Drag
    // ----------------------------------------------------------------------

    private void updateDrag(long now) {
        // Drives at 0.002 units per ms along the heading vector, testing a square as wide as the
        // tank's longest side centred on each candidate point.
        if (!tank.isMoving()) return;
        if (lastDragTime == 0) return;

        // calculate next position

        final float dx = dragVelocity.x * (now - lastDragTime) * 0.002f;
        final float dy = dragVelocity.y * (now - lastDragTime) * 0.002f;
        final float x = dragAnchor.x + dx;
        final float y = dragAnchor.y + dy;

        // dance around the boundary of the square that the tank rectangle would slide over.

        RectF box = tank.getBounds(tankBounds);
        final float maxDimension = Math.max(box.width(), box.height());
        final float half = maxDimension / 2;

        nearbyBounds.set(x - half, y - half, x + half, y + half);
        // These strips are for sliding: this one keeps the current y and takes the new x, and the
        // vertical strip keeps x and takes the new y.
        horizontalStrip.set(x - half, tank.getY() - half, x + half, tank.getY() + half);
        verticalStrip.set(tank.getX() - half, y - half, tank.getX() + half, y + half);
        float direction = tank.getDirection();

        // Tries the full move, then y alone, then x alone.
        if (isClear(nearbyBounds, direction)) {
            // The anchor is kept, so the next frame still measures from the drag start.
            tank.setX(x).setY(y);       // 1) completely clear
        } else if (isClear(verticalStrip, direction)) {
            // Sliding re-anchors at the reached point so the next frame continues from here.
            lastDragTime = now;
            dragAnchor.x = tank.getX();
            dragAnchor.y = y;
            tank.setY(y);               // 2) slide
        } else if (isClear(horizontalStrip, direction)) {
            lastDragTime = now;
            dragAnchor.x = x;
            dragAnchor.y = tank.getY();
            tank.setX(x);               // 3) slide
        } else {
            // blocker is the moving tank found by the last isClear call. Manhattan distance
            // decides whether the step leads away from it.
            if (blocker != null) {      // 4) blocked by another tank
                // only move if it takes the tank away from the blocker.
                float oldD = (Math.abs(blocker.getX() - tank.getX()) + Math.abs(blocker.getY() - tank.getY()));
                float newD = (Math.abs(blocker.getX() - x) + Math.abs(blocker.getY() - y));
                // Example: blocker at (0, 0), tank at (3, 0), step to (4, 0) gives 3 < 4, so the
                // tank moves away, provided the obstacle map allows the full square.
                if (oldD < newD && !obstacleMap.collidesWith(nearbyBounds)) {
                    tank.setX(x).setY(y);
                }
            }
            // Whether or not the tank moved, the drag restarts from its current position.
            lastDragTime = now;
            dragAnchor.x = tank.getX();
            dragAnchor.y = tank.getY();
        }

        // if you are totally clear of the boundary map, then finished
        if (enabled) {
            // The move ends once the tank's square no longer overlaps boundsMap; finishMovement()
            // clears isMoving(), which skips the second check below.
            tankBounds.set(tank.getX() - half, tank.getY() - half, tank.getX() + half, tank.getY() + half);
            if (!boundsMap.collidesWith(tankBounds)) {
                finishMovement();
            }
        }

        // if you have crossed to the border, then finished, unless the move has just ended above
        if (enabled && tank.isMoving()) {
            // The move also ends when the tank centre leaves boundsMap's bounding rectangle.
            RectF b = boundsMap.getBounds(tankBounds);
            if (!b.contains(tank.getX(), tank.getY())) {
                finishMovement();
            }
        }
    }

    public final synchronized TankController addListener(TankListener listener) {
        if (listeners.contains(listener)) throw new IllegalStateException();
        listeners.add(listener);
        return this;
    }

    // returns true if the rectangle is free of obstacles and moving tanks
    private boolean isClear(RectF rectF, float direction) {
        // 1) obstacles
        // 2) other tanks.

        if (obstacleMap.collidesWith(rectF)) return false;

        // Only moving blockers count, and the first one whose shape meets the rectangle is stored
        // in blocker.
        for (int i = 0; i < blockers.size(); i++) {
            TankGeometry blocker = blockers.get(i);
            if (!blocker.isMoving()) continue;

            if (blocker.intersects(rectF, direction)) {
                this.blocker = blocker;
                return false;
            }
        }

        this.blocker = null;
        return true;
    }

    /**
     * Order matters. The drag steps with the old heading before captureDragStart() applies a new
     * one from the reached point. A height transition finishing here can start a path that
     * advancePath() places in the same frame. updateTurret() needs lastTickTime from the previous
     * frame, so that is set last.
     */
    @Override
    public final synchronized void update() {
        final long now = SystemClock.elapsedRealtime();
        updateDrag(now);
        captureDragStart(now);

        updateHeight(now);
        advancePath(now);
        updateTurret(now);

        lastTickTime = now;
    }

    /**
     * A moveAngle of -1 ends manual driving; any other angle turns the hull and queues a drag
     * start for the next frame. fireAngle aims the turret and stops it tracking the hull, while -1
     * lets it swing back.
     */
    @Override
    public final void onControlsChanged(float moveAngle, float fireAngle) {
        synchronized (this) {
            if (moveAngle != -1) {
                tank.setDirection(moveAngle);
                headingVector.x = (float) (Math.sin(moveAngle * Math.PI / 180.0d));
                // Same convention as bullets: 0° gives (0, -1) and 90° gives (1, 0).
                headingVector.y = -(float) (Math.cos(moveAngle * Math.PI / 180.0d));
                pendingHeading = true;
            } else {
                lastDragTime = 0;
                pendingHeading = false;
            }

            if (fireAngle != -1) {
                tank.setTurretDirection(fireAngle);
                turretTracking = false;
            } else {
                turretTracking = true;
            }
        }
    }

    private void captureDragStart(long now) {
        // starts a new drag from the current position with the latest heading
        if (!pendingHeading) return;
        lastDragTime = now;
        dragAnchor.x = tank.getX();
        dragAnchor.y = tank.getY();
        dragVelocity.x = headingVector.x;
        dragVelocity.y = headingVector.y;
        pendingHeading = false;
    }

    /**
     * Posts tank events as Messages: 0x1 is onStopped, 0x2 is onMoveEnded with the completed flag
     * as 1 or 0 in arg1 and the sequence in arg2, and 0x3 is onPathComplete. handleMessage calls
     * every listener on the looper of the constructing thread and throws on an unknown code.
     */
    private static final class PostToTankListeners extends Handler implements TankListener {
        private final List<TankListener> listeners;

        @Override
        public final void onStopped() {
            sendMessage(obtainMessage(0x1));
        }

        @Override
        public final void onMoveEnded(boolean moveCompleted, int sequence) {
            sendMessage(obtainMessage(0x2, moveCompleted ? 1 : 0, sequence));
        }

        @Override
        public final void onPathComplete() {
            sendMessage(obtainMessage(0x3));
        }

        @Override
        public final void handleMessage(Message msg) {
            for (int i = 0; i < listeners.size(); ++i) {
                final TankListener listener = listeners.get(i);
                switch (msg.what) {
                    case 0x3:
                        listener.onPathComplete();
                        break;
                    case 0x2:   // onMoveEnded(yes|no)
                        listener.onMoveEnded(msg.arg1 == 1, msg.arg2);
                        break;
                    case 0x1:
                        listener.onStopped();
                        break;
                    default:
                        throw new IllegalArgumentException("what: " + msg.what);
                }
            }
            super.handleMessage(msg);
        }

        private PostToTankListeners(List<TankListener> listeners) {
            this.listeners = listeners;
        }
    }

    /**
     * Callbacks arrive on the looper of the thread that created the TankController, after the call
     * that posted them has returned.
     */
    public interface TankListener {
        void onMoveEnded(boolean moveCompleted, int sequence);

        void onStopped();

        void onPathComplete();
    }
}
