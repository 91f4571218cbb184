/*
 * Simulates and draws a burst of small spinning cubes that fly out from a point and fall under
 * gravity. The constructor builds one cube mesh shared by all particles and gives each particle a
 * fixed random velocity pointing into the upper hemisphere. explode sets the origin, revives every
 * particle and records the start time. Each draw then works out every live particle's position
 * from elapsed milliseconds alone and kills the ones that fall below the floor or leave the area.
 * Once none are left, draw clears the start time, which stops drawing until the next explode.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class ParticleSystem implements Renderer.IGeometry {
    private static final String TAG = ParticleSystem.class.getSimpleName();

    /**
     * One particle's constant velocity in units per millisecond, plus whether it is still drawn in
     * the current burst.
     */
    private static final class Particle {
        final float vx, vy, vz;
        boolean alive;

        public Particle(float vx, float vy, float vz) {
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
        }
    }

    private final RectF bounds = new RectF();
    private final float[] color = new float[] { 1, 1, 1, 1 };
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;
    private final ByteBuffer indexBuffer;
    private final Particle[] particles;
    /**
     * Height below which particles die. setFloor stores it 0.14 lower than the value it is given.
     */
    private float floorZ = 0;

    private float originX;
    private float originY;
    private float originZ;
    /**
     * Zero means no burst is running, and draw returns immediately while it stays zero.
     */
    private long startTime = 0;

    public ParticleSystem(int width, int height, int numParticles) {
        particles = new Particle[numParticles];
        // A particle dies when its centre leaves this area: the width by height rectangle shrunk
        // by 0.14, one cube edge, on every side.
        bounds.set(0, 0, width, height);
        bounds.inset(0.14f, 0.14f);
        // The cube's half-size is 0.07. top is greater than bottom, so y grows upward, and the
        // winding below depends on that.
        RectF extents = new RectF(-0.07f, 0.07f, 0.07f, -0.07f);

        // Holds 24 vertices, four per face because each face needs its own normal, at three
        // four-byte floats each. The 36 one-byte indices describe 12 triangles.
        vertexBuffer = ByteBuffer.allocateDirect(24 * 3 * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(24 * 3 * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(3 * 12).order(ByteOrder.nativeOrder());

        // Six faces of a small cube, four vertices and two triangles each.
        {
            final float z = 0.07f;
            // origin is the first vertex of the current face, and that face's indices are offset
            // by it. The highest index is 23, well within a byte.
            short origin = 0;

            {
                final float[] normal = { 0, 0, 1 };
                vertexBuffer
                        .put(extents.left).put(extents.top).put(z)
                        .put(extents.right).put(extents.top).put(z)
                        .put(extents.left).put(extents.bottom).put(z)
                        .put(extents.right).put(extents.bottom).put(z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                // Each quad is split into triangles 0-2-3 and 0-3-1. The order is mirrored on
                // opposite faces so that every face runs counter-clockwise when seen from outside,
                // along its normal.
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 2)).put((byte) (origin + 3))
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 1));
            }
            origin += 4;
            {
                final float[] normal = { 0, 0, -1 };
                vertexBuffer
                        .put(extents.left).put(extents.top).put(-z)
                        .put(extents.right).put(extents.top).put(-z)
                        .put(extents.left).put(extents.bottom).put(-z)
                        .put(extents.right).put(extents.bottom).put(-z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 2))
                        .put((byte) (origin + 0)).put((byte) (origin + 1)).put((byte) (origin + 3));
            }
            origin += 4;
            {
                final float[] normal = { -1, 0, 0 };
                vertexBuffer
                        .put(extents.left).put(extents.top).put(z)
                        .put(extents.left).put(extents.bottom).put(z)
                        .put(extents.left).put(extents.top).put(-z)
                        .put(extents.left).put(extents.bottom).put(-z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 2)).put((byte) (origin + 3))
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 1));
            }
            origin += 4;
            {
                final float[] normal = { 1, 0, 0 };
                vertexBuffer
                        .put(extents.right).put(extents.top).put(z)
                        .put(extents.right).put(extents.bottom).put(z)
                        .put(extents.right).put(extents.top).put(-z)
                        .put(extents.right).put(extents.bottom).put(-z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 2))
                        .put((byte) (origin + 0)).put((byte) (origin + 1)).put((byte) (origin + 3));
            }
            origin += 4;
            {
                final float[] normal = { 0, 1, 0 };
                vertexBuffer
                        .put(extents.left).put(extents.top).put(z)
                        .put(extents.right).put(extents.top).put(z)
                        .put(extents.left).put(extents.top).put(-z)
                        .put(extents.right).put(extents.top).put(-z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 2))
                        .put((byte) (origin + 0)).put((byte) (origin + 1)).put((byte) (origin + 3));
            }
            origin += 4;
            {
                final float[] normal = { 0, -1, 0 };
                vertexBuffer
                        .put(extents.left).put(extents.bottom).put(z)
                        .put(extents.right).put(extents.bottom).put(z)
                        .put(extents.left).put(extents.bottom).put(-z)
                        .put(extents.right).put(extents.bottom).put(-z);
                normalBuffer.put(normal).put(normal).put(normal).put(normal);
                indexBuffer
                        .put((byte) (origin + 0)).put((byte) (origin + 2)).put((byte) (origin + 3))
                        .put((byte) (origin + 0)).put((byte) (origin + 3)).put((byte) (origin + 1));
            }
        }
        vertexBuffer.position(0);
        normalBuffer.position(0);
        indexBuffer.position(0);

        // Each velocity is a unit vector scaled to 0.0025 units per ms. vz is drawn from 0.1 to 1,
        // r is the remaining horizontal length so that vx²+vy²+vz² = 1, and theta spreads the
        // direction around the full circle. For example, vz = 0.6 gives r = 0.8.
        float speed = 0.0025f;
        Random random = new Random();
        for (int i = 0; i < particles.length; i++) {
            float vz = random.nextFloat() * 0.9f + 0.1f; // 0.1 .. 1.0
            float r = (float) Math.sqrt(1 - vz * vz);
            double theta = random.nextDouble() * 2 * Math.PI - Math.PI; // -PI .. PI
            float vx = r * (float) Math.sin(theta);
            float vy = r * (float) Math.cos(theta);
            particles[i] = new Particle(vx * speed, vy * speed, vz * speed);
        }
    }

    public final ParticleSystem setColor(int argbColor) {
        color[0] = Color.red(argbColor) / 255f;
        color[1] = Color.green(argbColor) / 255f;
        color[2] = Color.blue(argbColor) / 255f;
        color[3] = Color.alpha(argbColor) / 255f;
        return this;
    }

    public final ParticleSystem setFloor(float floorZ) {
        this.floorZ = floorZ - 0.14f;
        return this;
    }

    // ----- Renderer.IGeometry -----

    @Override
    public RectF getBounds(RectF outBounds) {
        // Reports an empty rectangle at the origin instead of the particles' extent.
        outBounds.set(0, 0, 0, 0);
        return outBounds;
    }

    public final ParticleSystem explode(float x, float y, float z) {
        long now = SystemClock.elapsedRealtime();
        // startTime is set 50 ms early, so a call within 450 ms of the last accepted one is
        // ignored. A later call restarts every particle from the new origin, even while the old
        // burst is still flying.
        if (now - startTime < 500) {
            LogX.log(TAG, "explode: still exploding, suppress redundant call");
            return this; // suppress redundant call while still active
        }

        originX = x;
        originY = y;
        originZ = z;
        for (int i = 0; i < particles.length; i++) {
            particles[i].alive = true;
        }
        // Sets the start 50 ms early so the first frame already shows the particles moved away
        // from the origin. This also keeps startTime non-zero.
        startTime = now - 50;
        return this;
    }

    @Override
    public final void draw(GL10 gl) {
        if (startTime == 0) {
            return;
        }

        gl.glColor4f(color[0], color[1], color[2], color[3]);

        gl.glEnable(GL10.GL_COLOR_MATERIAL);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);

        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        // Elapsed milliseconds drive all of the motion, so positions do not depend on the frame
        // rate.
        float time = SystemClock.elapsedRealtime() - startTime;
        boolean anyAlive = false;
        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            if (particle.alive) {
                float x = originX + particle.vx * time;
                float y = originY + particle.vy * time;
                // Gravity pulls the particle down over time.
                float z = originZ + particle.vz * time - 2.5e-6f * time * time;
                // With vz at its maximum of 1, the height changes by 0.0025t − 2.5e-6t². It peaks
                // 0.625 above the origin at 500 ms and is back at the origin's height at 1000 ms.
                // A killed particle stays dead until the next explode.
                if (z < floorZ) {
                    particle.alive = false;
                } else if (!bounds.contains(x, y)) {
                    particle.alive = false;
                } else {
                    anyAlive = true;
                    gl.glPushMatrix();
                    gl.glTranslatef(x, y, z);
                    // Spins each cube at 0.72 degrees per ms, which is two turns per second,
                    // around a horizontal axis made from the particle's vy and vx.
                    gl.glRotatef(0.72f * time, particle.vy, particle.vx, 0);
                    // Unsigned-byte indices match the 36-entry byte buffer.
                    gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_BYTE, indexBuffer);
                    gl.glPopMatrix();
                }
            }
        }
        // If no particle was drawn this frame the burst is over, so startTime goes back to 0 and
        // explode is accepted again at once.
        if (!anyAlive) {
            startTime = 0;
        }

        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_COLOR_MATERIAL);
    }
}
