/*
 * Draws a translucent sphere around a moving tank that fades in as the tank's meter runs low. The
 * constructor builds a sphere of radius 0.375 as a single triangle strip, with each normal equal
 * to the vertex's unit direction. Each frame, draw reads the meter's current fraction and returns
 * unless it is at or below fadeEnd. It then converts the fraction to an alpha and draws the strip
 * centred at the tank's x, y and height.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Color;
import android.graphics.RectF;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ShieldGeometry implements Renderer.IGeometry {
    private final TankGeometry tank;
    private final MeterGeometry meter;
    private final float[] color = new float[] { 1, 1, 1, 1 };
    /**
     * Meter fractions between fadeStart and fadeEnd map linearly to alpha. Above fadeEnd the
     * shield is not drawn at all.
     */
    private float fadeEnd = 0.1f;
    private float fadeStart = 0;
    private boolean fadeDisabled = false;

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;

    public ShieldGeometry(TankGeometry tank, MeterGeometry meter) {
        this.tank = tank;
        this.meter = meter;

        // Ten latitude bands run from −90° to +90° in 18° steps. Each band stores ten longitudes
        // with two vertices each (the lower and upper latitude) plus two repeated vertices. That
        // is 66 floats per band, 660 floats in total, or 220 vertices.
        final float scale = 0.375f;
        float points[] = new float[10 * (2 * 3 + 10 * (2 * 3))];
        float normals[] = new float[10 * (2 * 3 + 10 * (2 * 3))];
        int i = 0;
        int p = 0;
        while (i < 10) {
            final float latitude0 = ((i + 0) * 0.1f - 0.5f) * (float) Math.PI;
            float cosLat0 = (float) Math.cos(latitude0);
            float sinLat0 = (float) Math.sin(latitude0);

            i++;

            final float latitude1 = ((i + 0) * 0.1f - 0.5f) * (float) Math.PI;
            float cosLat1 = (float) Math.cos(latitude1);
            float sinLat1 = (float) Math.sin(latitude1);

            for (int j = 0; j < 10; j++) {
                // Longitude runs over j·2π/9, so j = 9 lands back at 2π and closes the ring onto j
                // = 0.
                final float longitude = (float) (j * (float) Math.PI * 2 * (1.0 / 9));
                float cosLng = (float) Math.cos(longitude);
                float sinLng = (float) Math.sin(longitude);

                points[p + 0] = scale * cosLat0 * cosLng;
                points[p + 1] = scale * sinLat0;
                points[p + 2] = scale * cosLat0 * sinLng;

                points[p + 3] = scale * cosLat1 * cosLng;
                points[p + 4] = scale * sinLat1;
                points[p + 5] = scale * cosLat1 * sinLng;

                normals[p + 0] = cosLat0 * cosLng;
                normals[p + 1] = sinLat0;
                normals[p + 2] = cosLat0 * sinLng;

                normals[p + 3] = cosLat1 * cosLng;
                normals[p + 4] = sinLat1;
                normals[p + 5] = cosLat1 * sinLng;

                p += 6;
            }

            // Duplicate the final vertex.
            points[p + 0] = points[p - 3];
            points[p + 1] = points[p - 2];
            points[p + 2] = points[p - 1];

            // Writing the last upper vertex twice creates zero-area triangles. These bridge this
            // band's strip to the next band, whose first vertex lies at the same point, so one
            // strip covers the whole sphere.
            points[p + 3] = points[p - 3];
            points[p + 4] = points[p - 2];
            points[p + 5] = points[p - 1];
            p += 6;
        } // while

        vertexBuffer = ByteBuffer.allocateDirect(points.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer().put(points);
        // Rewinds after the bulk put so drawing reads from the first vertex.
        vertexBuffer.position(0);
        normalBuffer = ByteBuffer.allocateDirect(normals.length * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer().put(normals);
        normalBuffer.position(0);
    }

    public final ShieldGeometry setColor(int argbColor) {
        color[0] = Color.red(argbColor) / 255f;
        color[1] = Color.green(argbColor) / 255f;
        color[2] = Color.blue(argbColor) / 255f;
        color[3] = Color.alpha(argbColor) / 255f;
        return this;
    }

    // ----- Renderer.IGeometry -----

    @Override
    public RectF getBounds(RectF outBounds) {
        return outBounds;
    }

    @Override
    public void draw(GL10 gl) {
        if (!tank.isMoving()) {
            return;
        }

        float alpha;
        float value = meter.getValue() / meter.getMaxValue();
        if (value > fadeEnd) {
            return;
        }
        // With the defaults fadeStart 0 and fadeEnd 0.1, a fraction of 0.05 gives alpha (0.1 −
        // 0.05)/0.1 = 0.5. Alpha reaches 1 as the meter empties. A fraction of exactly 0 takes the
        // last branch and is drawn fully opaque.
        float fadeRange = fadeEnd - fadeStart;
        if (fadeDisabled) {
            alpha = 1;
        } else {
            if (value > fadeEnd) {
                alpha = 0;
            } else if (value > fadeStart && fadeRange > 0) {
                alpha = (fadeEnd - value) / fadeRange;
            } else {
                alpha = 1;
            }
        }

        if (alpha == 0) {
            return;
        }

        // alpha scales the configured color's own alpha, so the alpha passed to setColor caps the
        // shield's opacity.
        gl.glColor4f(color[0], color[1], color[2], color[3] * alpha);

        gl.glEnable(GL10.GL_COLOR_MATERIAL);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);

        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glPushMatrix();
        // Centres the sphere on the tank's x and y, raised to the tank's height.
        gl.glTranslatef(tank.getX(), tank.getY(), tank.getHeight());
        // The 660 floats divided by 3 give 220 strip vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 3);
        gl.glPopMatrix();

        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_COLOR_MATERIAL);
    }
}
