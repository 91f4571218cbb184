/*
 * Leaves a fading trail of small triangles behind a tank. update, run once per frame as a draw
 * listener, records the tank position and direction into a 20-slot ring buffer whenever the tank
 * is moving and has moved more than MIN_DISTANCE since the last sample. draw renders every active
 * slot as the same triangle turned by its recorded direction, with alpha falling to zero over
 * MAX_AGE_MS. Both methods are synchronized because they read and write the same arrays.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TrailGeometry implements Renderer.IGeometry, Renderer.OnDrawListener {
    private static final int MAX_POINTS = 20;
    /**
     * Lifetime of a mark; its alpha falls linearly, e.g. 0.5 at 750 ms, and it is dropped at 1500
     * ms.
     */
    private static final float MAX_AGE_MS = 1500f;
    private static final float MIN_DISTANCE = 0.2f;

    private final TankGeometry tank;
    private final MapGeometry map;
    private final PointF[] points = new PointF[MAX_POINTS];
    private final float[] angles = new float[MAX_POINTS];
    private final long[] timestamps = new long[MAX_POINTS]; // 0 means point is inactive
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;
    private final ByteBuffer indexBuffer;
    /**
     * -1 until the first sample, which makes update store that sample without a distance check.
     */
    private int head = -1; // index of last point
    private final float[] color = new float[] {1, 1, 1, 1};
    private float height;
    private boolean fadeEnabled = true;

    public TrailGeometry(TankGeometry tank, MapGeometry map) {
        this.tank = tank;
        this.map = map;

        // triangle in XY plane, normal = +Z
        vertexBuffer = ByteBuffer.allocateDirect(4*3*3).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(4*3*3).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(1*3*1).order(ByteOrder.nativeOrder());

        float side = 0.1f; // length of the base
        vertexBuffer.put(0f).put(side/2).put(0f);
        vertexBuffer.put(-side/2).put(-side/2).put(0f);
        vertexBuffer.put(side/2).put(-side/2).put(0f);
        vertexBuffer.position(0);

        normalBuffer.put(0f).put(0f).put(1f);
        normalBuffer.put(0f).put(0f).put(1f);
        normalBuffer.put(0f).put(0f).put(1f);
        normalBuffer.position(0);

        indexBuffer.put((byte) 0).put((byte) 1).put((byte) 2);
        indexBuffer.position(0);

        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF();
        }
    }

    public TrailGeometry setColor(int color) {
        this.color[0] = Color.red(color)/255f;
        this.color[1] = Color.green(color)/255f;
        this.color[2] = Color.blue(color)/255f;
        this.color[3] = Color.alpha(color)/255f;
        return this;
    }

    public TrailGeometry setHeight(float height) {
        this.height = height;
        return this;
    }

    @Override
    public RectF getBounds(RectF bounds) {
        // Reports an empty rect at the origin rather than the area the marks cover.
        bounds.set(0, 0, 0, 0);
        return bounds;
    }

    @Override
    public synchronized void draw(GL10 gl) {
        long now = SystemClock.elapsedRealtime();

        gl.glEnable(GL10.GL_COLOR_MATERIAL);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        for (int i = 0; i < points.length; i++) {
            if (timestamps[i] == 0) { continue; } // inactive point

            PointF point = points[i];
            // The triangle's apex points along +Y; each mark is turned by the tank direction it
            // was sampled with plus 180 degrees.
            float angle = angles[i]+180;
            float alpha = 1f;
            if (fadeEnabled) {
                // Age in milliseconds; with fading off, alpha stays 1 and a mark disappears only
                // when its slot is overwritten.
                float alive = now - timestamps[i];
                alpha = (1f-alive/MAX_AGE_MS);
                if (alpha <= 0) {
                    timestamps[i] = 0; // set point to inactive
                }
            }

            // Checked again so that a mark that expired just above is neither drawn nor drawn with
            // a negative alpha.
            if (timestamps[i] == 0) { continue; } // inactive point

            // Only the alpha channel fades; the RGB part stays the color from setColor.
            gl.glColor4f(color[0], color[1], color[2], color[3]*alpha);
            gl.glPushMatrix();
            gl.glTranslatef(point.x, point.y, height);
            gl.glRotatef(angle, 0, 0, 1);
            gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_BYTE, indexBuffer);
            gl.glPopMatrix();
        }

        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_COLOR_MATERIAL);
    }

    @Override
    public synchronized void update() {
        if (!tank.isMoving()) { return; }
        float distanceTraveled = Float.MAX_VALUE;
        if (head != -1) {
            PointF head = points[this.head];
            float dx = tank.getX()-head.x;
            float dy = tank.getY()-head.y;
            distanceTraveled = (float) Math.sqrt(dx * dx + dy * dy);
        }
        if (distanceTraveled > MIN_DISTANCE) {
            // Wraps around, e.g. after slot 19 comes slot 0, overwriting the oldest mark.
            head = (head+1)%points.length;
            points[head].set(tank.getX(), tank.getY());
            angles[head] = tank.getDirection();
            timestamps[head] = SystemClock.elapsedRealtime();
            this.head = head;

            // A position the map reports as no collision is still kept as head for spacing, but
            // its mark is deactivated at once and never drawn.
            if (!map.isCollision(points[head].x, points[head].y)) {
                timestamps[head] = 0;
            }
        }
    }

}
