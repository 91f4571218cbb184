/*
 * Draws up to 100 identical small boxes from one shared mesh, one for each active slot. The
 * constructor fills direct buffers once with five faces of a cube of half-size 0.035 centered on
 * the origin; no face is built at z = -0.035. Callers then mark slots active and set each slot's
 * position and angle, and draw places and turns the same mesh once per active slot. All slots
 * share one z offset and one color, which stays white since nothing here sets it.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.RectF;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class BulletGeometry implements Renderer.IGeometry {
  private final float[] color = new float[] { 1, 1, 1, 1 };
  private final FloatBuffer vertices;
  private final FloatBuffer normals;
  private final ByteBuffer indices;
  private float zOffset = 0;
  /**
   * These four arrays are parallel and indexed by slot 0 to 99; any other index throws
   * ArrayIndexOutOfBoundsException in the setters and getters. A slot starts inactive at (0, 0)
   * with angle 0.
   */
  private final boolean[] active = new boolean[100];
  private final float[] xs = new float[100];
  private final float[] ys = new float[100];
  private final float[] angles = new float[100];

  public BulletGeometry () {
    //  Create a 3d box, centered on the origin.
    RectF bounds = new RectF(
      -0.035f, 0.035f,
      0.035f, -0.035f);

    // 20 vertices (5 faces times 4) of 3 floats at 4 bytes each need 240 bytes, and the normals
    // match them one to one; 6 byte indices per face give 30.
    vertices = ByteBuffer.allocateDirect(12 * 20).order(ByteOrder.nativeOrder()).asFloatBuffer();
    normals = ByteBuffer.allocateDirect(12 * 20).order(ByteOrder.nativeOrder()).asFloatBuffer();
    indices = ByteBuffer.allocateDirect(6 * 5).order(ByteOrder.nativeOrder());

    // head is the first vertex of the face being built; the highest index reached is 19, well
    // inside the unsigned byte range used by the draw call.
    short head = 0;
    float[] normal;

    normal = new float[] { 0, 0, 1 };
    vertices.put(bounds.left).put(bounds.top).put(0.035f);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(0.035f);  normals.put(normal);  //  top right
    vertices.put(bounds.left).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom right

    // Two triangles per face; 0-2-3 is top left, bottom left, bottom right, counter-clockwise as
    // seen from +z, the side the normal points to.
    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    head += 4;

    normal = new float[] { -1, 0, 0 };
    vertices.put(bounds.left).put(bounds.top).put(0.035f);    normals.put(normal);  //  top left
    vertices.put(bounds.left).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom left
    vertices.put(bounds.left).put(bounds.top).put(-0.035f);    normals.put(normal);  //  top left
    vertices.put(bounds.left).put(bounds.bottom).put(-0.035f);  normals.put(normal);  //  bottom left

    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    head += 4;

    normal = new float[] { 1, 0, 0 };
    vertices.put(bounds.right).put(bounds.top).put(0.035f);    normals.put(normal);  //  top right
    vertices.put(bounds.right).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom right
    vertices.put(bounds.right).put(bounds.top).put(-0.035f);    normals.put(normal);  //  top right
    vertices.put(bounds.right).put(bounds.bottom).put(-0.035f);  normals.put(normal);  //  bottom right

    // The index order is mirrored from the left face because this face points the opposite way, so
    // both stay counter-clockwise when seen from outside.
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 2));
    indices.put((byte)(head + 0)).put((byte)(head + 1)).put((byte)(head + 3));

    head += 4;

    normal = new float[] { 0, 1, 0 };
    vertices.put(bounds.left).put(bounds.top).put(0.035f);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(0.035f);  normals.put(normal);  //  top right
    vertices.put(bounds.left).put(bounds.top).put(-0.035f);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(-0.035f);  normals.put(normal);  //  top right

    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 2));
    indices.put((byte)(head + 0)).put((byte)(head + 1)).put((byte)(head + 3));

    head += 4;

    normal = new float[] { 0, -1, 0 };
    vertices.put(bounds.left).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(0.035f);  normals.put(normal);  //  bottom right
    vertices.put(bounds.left).put(bounds.bottom).put(-0.035f);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(-0.035f);  normals.put(normal);  //  bottom right

    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    // The GL pointer calls read from each buffer's current position, so without this rewind they
    // would start past the written data.
    vertices.position(0);
    normals.position(0);
    indices.position(0);
  }

  //  IGeometry
  @Override public RectF getBounds (RectF r) { r.set(0, 0, 0, 0); return r; }  //  IGeometry: empty bounds.
  /**
   * The mesh is bound once and reused for every slot; afterwards the client states and color
   * material are switched off so they do not carry over to the next geometry drawn.
   */
  @Override public void draw (GL10 gl) {
    //  Setup color, color material, vertex and normal attributes.
    gl.glColor4f(color[0], color[1], color[2], color[3]);
    // With color material on, the color set by glColor4f serves as the lit surface color.
    gl.glEnable(GL10.GL_COLOR_MATERIAL);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

    //  Draw the bullets.
    for (int slot = 0; slot < 100; slot++) {
      if (active[slot]) {
        // Push and pop keep one slot's transform from adding to the next. Translating before
        // rotating turns the box about its own center: a slot at (2, 3) with angle 90 is turned a
        // quarter turn about z, then drawn centered at (2, 3, zOffset).
        gl.glPushMatrix();
        gl.glTranslatef(xs[slot], ys[slot], zOffset);
        gl.glRotatef(angles[slot], 0, 0, 1);
        // capacity() is 30, covering all five faces; the draw call does not move the buffer
        // position, so every slot reads from index 0.
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_BYTE, indices);
        gl.glPopMatrix();
      }
    }

    //  Turn off the vertex and normal attributes.
    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisable(GL10.GL_COLOR_MATERIAL);
  }

  /**
   * Setters return this, so calls chain, e.g. setActive(3, true).setPosition(3, x, y).setAngle(3,
   * a).
   */
  public BulletGeometry setActive (int slot, boolean active) { this.active[slot] = active; return this; }
  public BulletGeometry setPosition (int slot, float x, float y) { xs[slot] = x; ys[slot] = y; return this; }
  public float getX (int slot) { return xs[slot]; }
  public float getY (int slot) { return ys[slot]; }
  public BulletGeometry setZOffset (float zOffset) { this.zOffset = zOffset; return this; }
  /**
   * The angle is passed to glRotatef about the z axis, so it is in degrees.
   */
  public BulletGeometry setAngle (int slot, float angle) { angles[slot] = angle; return this; }
}
