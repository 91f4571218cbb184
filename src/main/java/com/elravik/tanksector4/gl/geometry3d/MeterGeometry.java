/*
 * Draws a horizontal bar above a tank as two flat quads, a filled part and a background part,
 * which meet at value/maxValue. The constructor works out 51 cut positions ahead of time. For each
 * cut it stores a four-vertex fill quad running from 0 to the cut and a background quad running
 * from the cut to the full width, so draw only picks a slice by its starting vertex. draw follows
 * the tank's position each frame and draws nothing while the tank reports that it is not moving.
 * The setters return this so calls can be chained.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class MeterGeometry implements Renderer.IGeometry {
    private final TankGeometry tank;
    private final float[] fillColor = new float[] { 1, 1, 1, 1 };
    private final float[] backgroundColor = new float[] { 4 / 10f, 4 / 10f, 4 / 10f, 1 };
    private final FloatBuffer fillVertices;
    private final FloatBuffer backgroundVertices;
    private float maxValue = 20;
    private float value = maxValue;
    private final PointF offset = new PointF();
    private float z = 0;

    public MeterGeometry(TankGeometry tank, int stripe) {
        this.tank = tank;

        // 51 cut positions, four vertices each and three floats per vertex make 612 floats, which
        // is 2448 bytes at four bytes per float.
        int floatCount = (50 + 1) * 4 * 3;
        int byteCount = floatCount * Float.SIZE / Byte.SIZE;
        fillVertices = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
        backgroundVertices = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder()).asFloatBuffer();

        RectF bounds = tank.getBounds(new RectF());
        // The bar is as wide as the larger side of the tank's bounds and is split into 50 steps.
        // It is one fifth of that size tall and hangs downward from y=0.
        float size = Math.max(bounds.width(), bounds.height());
        float step = size / 50;
        float stripeTop = size / 5;
        float stripeBottom = -stripeTop;
        // Moves the bar left by half its width and up by stripe+2 bar heights above half the size,
        // so each stripe index gets its own row. For size 1 and stripe 0 the bar's top edge sits
        // 0.9 above the tank's y.
        offset.set(-size / 2, size / 2 + stripeTop * (stripe + 2));
        for (int i = 0; i <= 50; i++) {
            float f = i * step;

            fillVertices
                    .put(0).put(0).put(0) // TL
                    .put(0).put(stripeBottom).put(0) // BL
                    .put(f).put(stripeBottom).put(0) // BR
                    .put(f).put(0).put(0); // TR

            backgroundVertices
                    .put(f).put(0).put(0) // TL
                    .put(f).put(stripeBottom).put(0) // BL
                    .put(size).put(stripeBottom).put(0) // BR
                    .put(size).put(0).put(0); // TR
        }
        // Rewinds both buffers so glVertexPointer reads from the first vertex.
        fillVertices.position(0);
        backgroundVertices.position(0);
    }

    public final MeterGeometry setBackgroundColor(int argbColor) {
        // Splits the ARGB int into channels from 0 to 1. For example, 0x80FF0000 becomes 1, 0, 0
        // with about 0.5 alpha.
        backgroundColor[0] = Color.red(argbColor) / 255f;
        backgroundColor[1] = Color.green(argbColor) / 255f;
        backgroundColor[2] = Color.blue(argbColor) / 255f;
        backgroundColor[3] = Color.alpha(argbColor) / 255f;
        return this;
    }

    public final MeterGeometry setFillColor(int argbColor) {
        fillColor[0] = Color.red(argbColor) / 255f;
        fillColor[1] = Color.green(argbColor) / 255f;
        fillColor[2] = Color.blue(argbColor) / 255f;
        fillColor[3] = Color.alpha(argbColor) / 255f;
        return this;
    }

    public MeterGeometry setZ(float f) {
        z = f;
        return this;
    }

    public final float getValue() {
        return value;
    }

    public final float getMaxValue() {
        return maxValue;
    }

    /**
     * Value must stay within 0..maxValue. setMaxValue lowers the current value to a lower maximum.
     */
    public final MeterGeometry setValue(float f) {
        if (f < 0 || f > maxValue) {
            throw new IllegalArgumentException();
        }
        value = f;
        return this;
    }

    public final MeterGeometry setMaxValue(float f) {
        if (f < 0) {
            throw new IllegalArgumentException();
        }
        maxValue = f;
        // Keeps value from ever exceeding a newly lowered maximum.
        value = Math.min(value, f);
        return this;
    }

    // ----- Renderer.IGeometry -----

    @Override
    public final RectF getBounds(RectF outBounds) {
        // Reports an empty rectangle at the origin instead of the bar's extent.
        outBounds.set(0, 0, 0, 0);
        return outBounds;
    }

    @Override
    public final void draw(GL10 gl) {
        if (!tank.isMoving()) {
            return;
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnable(GL10.GL_COLOR_MATERIAL);

        // Turns the value into a fraction from 0 to 1 and truncates it to a slice. A value of 7
        // out of 20 gives 0.35, which is 17 steps, so drawing starts at vertex 68. If maxValue is
        // 0 the value is also 0, the fraction is NaN, both tests below fail and nothing is drawn.
        float value = this.value / maxValue;
        int firstVertex = (int) (50 * value) * 4;

        gl.glPushMatrix();
        gl.glTranslatef(tank.getX() + offset.x, tank.getY() + offset.y, z);
        {
            // The fill is drawn only above zero and the background only below full, so an empty or
            // full bar draws a single quad. Both draws use the same starting vertex because slice
            // i of each buffer ends at the same cut.
            if (value > 0) {
                gl.glColor4f(fillColor[0], fillColor[1], fillColor[2], fillColor[3]);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fillVertices);
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, firstVertex, 4);
            }

            if (value < 1) {
                gl.glColor4f(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backgroundVertices);
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, firstVertex, 4);
            }
        }
        gl.glPopMatrix();

        // Turns these states back off so geometry drawn later does not inherit them.
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
