/*
 * Assembles a tank from a body model and a turret model that share one map position and lift
 * height but rotate independently. Setters return this so calls can chain, and both directions are
 * kept in degrees within [0, 360). Both hit tests first reject by a radius measured once from the
 * body bounds, then hand over to RectOverlap for the exact rotated test. draw places both models
 * at the position and turns each about the Z axis by its own direction.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import pathfinding.RectOverlap;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;

import javax.microedition.khronos.opengles.GL10;

public final class TankGeometry implements Renderer.IGeometry {
    public static final String TAG = "TankGeometry";

    private final ObjGeometry body;
    private final ObjGeometry turret;
    private final float radius;
    private final PointF position = new PointF();
    private final RectF bounds = new RectF(); // avoid allocation
    /**
     * Degrees; setDirection only accepts values from 0 up to but excluding 360, so a full turn
     * must be passed as 0.
     */
    private float direction = 180;
    private float turretDirection = 180;
    private float height = 0;
    private boolean moving = true;
    private boolean visible = true;

    public TankGeometry(Context context) {
        body = new ObjGeometry(context, "tank_body.obj", 0.5f);
        turret = new ObjGeometry(context, "tank_turret.obj", 0.5f);

        // Position is still (0, 0) here, so these are the body's own bounds around the origin.
        RectF bounds = getBounds(new RectF());
        // Half the diagonal, which covers the body at any rotation, e.g. 0.8 x 0.6 bounds give a
        // radius of 0.5; used as a cheap pre-test in containsPoint and intersects.
        radius = (float) Math.hypot(bounds.width(), bounds.height()) / 2;
        LogX.log(TAG, "TankGeometry: radius = " + radius);
    }

    public TankGeometry setColor(int color) {
        body.setColor(color);
        turret.setColor(color);
        return this;
    }

    public TankGeometry setHeight(float height) {
        this.height = height;
        return this;
    }

    public TankGeometry setTurretDirection(float turretDirection) {
        if (turretDirection < 0 || turretDirection >= 360) {
            throw new IllegalArgumentException("setTurret " + turretDirection);
        }
        this.turretDirection = turretDirection;
        return this;
    }

    public TankGeometry setX(float x) {
        this.position.x = x;
        return this;
    }

    public TankGeometry setY(float y) {
        this.position.y = y;
        return this;
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public TankGeometry setMoving(boolean moving) {
        this.moving = moving;
        return this;
    }

    public float getHeight() {
        return height;
    }

    public float getTurretDirection() {
        return turretDirection;
    }

    public TankGeometry setDirection(float direction) {
        if (direction < 0 || direction >= 360) {
            throw new IllegalArgumentException("setDirection " + direction);
        }
        this.direction = direction;
        return this;
    }

    public float getDirection() {
        return direction;
    }

    public boolean isMoving() {
        return moving;
    }

    public TankGeometry setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Turret center height in model space plus the lift set by setHeight.
     */
    public float getTopHeight() {
        return turret.getCenterZ() + height;
    }

    public boolean containsPoint(float x, float y) {
        // Square pre-test: a point more than radius away on either axis cannot be inside the body
        // however it is rotated.
        if (Math.abs(x - this.position.x) > this.radius || Math.abs(y - this.position.y) > this.radius) {
            return false;
        }
        RectF bounds = getBounds(this.bounds);
        // Only the width and height of the box are used; the center comes from the position and
        // the angle from direction converted to radians.
        return RectOverlap.containsPoint(bounds.width(), bounds.height(), Math.toRadians(direction), this.position.x, this.position.y, x, y);
    }

    // coarse radius test first, then the exact overlap test
    public boolean intersects(RectF bounds, float direction) {
        // Each axis distance is compared with the sum of both half-diagonals, e.g. radius 0.5 and
        // a 1.2 x 1.6 rect (radius 1) reject once dx >= 1.5.
        float radius = (float) Math.hypot(bounds.width(), bounds.height()) / 2;
        float dx = Math.abs(position.x - bounds.centerX());
        float dy = Math.abs(position.y - bounds.centerY());
        if (dx >= this.radius + radius || dy >= this.radius + radius) {
            return false;
        }
        return RectOverlap.overlaps(this, bounds, direction);
    }

    @Override
    public RectF getBounds(RectF bounds) {
        // Fills the caller's rect from the body bounds, then shifts it by the position; direction
        // is not applied, so this is the unrotated box.
        bounds.set(this.body.getBounds(bounds));
        bounds.offset(position.x, position.y);
        return bounds;
    }

    @Override
    public void draw(GL10 gl) {
        if (!visible) {
            return;
        }
        // The outer push keeps the translation for both models; each inner push and pop confines
        // one rotation to one model, so the turret angle is not added to the body angle.
        gl.glPushMatrix();
        gl.glTranslatef(position.x, position.y, height);
        gl.glPushMatrix();
        // The same extra 90 degrees is applied to body and turret, so at equal directions they
        // face the same way.
        gl.glRotatef(direction+90, 0, 0, 1);
        body.draw(gl);
        gl.glPopMatrix();
        gl.glPushMatrix();
        gl.glRotatef(turretDirection+90, 0, 0, 1);
        turret.draw(gl);
        gl.glPopMatrix();
        gl.glPopMatrix();
    }

}
