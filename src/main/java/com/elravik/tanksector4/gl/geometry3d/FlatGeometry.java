/*
 * Builds one lit box mesh covering a width by height rectangle and draws it with a single indexed
 * call. The constructor keeps the plain rectangle for getBounds, then fills direct buffers with a
 * top face at z = 0 and four side walls down to z = -1, using a copy of the rectangle shrunk by
 * 0.001 per side and flipped in y. setColor, setZOffset and setScaleZ only change fields that draw
 * reads, so they can be called in any order and apply on the next draw.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Color;
import android.graphics.RectF;

import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

//  Draw a single untextured 3D box of a given size.
public final class FlatGeometry implements Renderer.IGeometry {
  private final FloatBuffer vertices;
  private final FloatBuffer normals;
  private final ByteBuffer indices;
  /**
   * Holds the unshrunk, unflipped (0, 0, width, height) rectangle that getBounds copies out; the
   * constructor's local copy of the same name is what the vertices use.
   */
  private final RectF bounds = new RectF();
  private final float[] color = new float[] { 1, 1, 1, 1 };
  private float zOffset = 0;
  private float scaleZ = 1;

  //  Create an untextured box.  The arguments are in "world" coordinates.
  public FlatGeometry (int width, int height) {
    bounds.set(0, 0, width, height);

    //  The bounds are used for vertices, slightly reduced.
    //  The space is y-flipped.
    RectF bounds = new RectF(this.bounds);
    // Inset, then flip: for height 3 the inset gives top 0.001 and bottom 2.999, which the flip
    // turns into top 2.999 and bottom 0.001, so top ends up the larger y.
    bounds.inset(0.001f, 0.001f);
    bounds.top = height - bounds.top;
    bounds.bottom = height - bounds.bottom;

    // 5 faces times 4 vertices times 3 floats at 4 bytes gives 240 bytes per buffer; 6 byte
    // indices per face give 30.
    vertices = ByteBuffer.allocateDirect(12 * 20).order(ByteOrder.nativeOrder()).asFloatBuffer();
    normals = ByteBuffer.allocateDirect(12 * 20).order(ByteOrder.nativeOrder()).asFloatBuffer();
    indices = ByteBuffer.allocateDirect(6 * 5).order(ByteOrder.nativeOrder());

    short head = 0;
    float[] normal;

    // Top face at z = 0 facing +z; no face is built for the box bottom at z = -1.
    normal = new float[] { 0, 0, 1 };
    vertices.put(bounds.left).put(bounds.top).put(0);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(0);  normals.put(normal);  //  top right
    vertices.put(bounds.left).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom right

    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    head += 4;

    // Side walls span z = 0 to z = -1, a unit depth that draw can stretch with scaleZ and shift
    // with zOffset.
    normal = new float[] { -1, 0, 0 };
    vertices.put(bounds.left).put(bounds.top).put(0);    normals.put(normal);  //  top left
    vertices.put(bounds.left).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom left
    vertices.put(bounds.left).put(bounds.top).put(-1);    normals.put(normal);  //  top left
    vertices.put(bounds.left).put(bounds.bottom).put(-1);  normals.put(normal);  //  bottom left

    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    head += 4;

    normal = new float[] { 1, 0, 0 };
    vertices.put(bounds.right).put(bounds.top).put(0);    normals.put(normal);  //  top right
    vertices.put(bounds.right).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom right
    vertices.put(bounds.right).put(bounds.top).put(-1);    normals.put(normal);  //  top right
    vertices.put(bounds.right).put(bounds.bottom).put(-1);  normals.put(normal);  //  bottom right

    // Index order is mirrored from the left face because this face points the opposite way,
    // keeping both counter-clockwise when seen from outside.
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 2));
    indices.put((byte)(head + 0)).put((byte)(head + 1)).put((byte)(head + 3));

    head += 4;

    normal = new float[] { 0, 1, 0 };
    vertices.put(bounds.left).put(bounds.top).put(0);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(0);  normals.put(normal);  //  top right
    vertices.put(bounds.left).put(bounds.top).put(-1);    normals.put(normal);  //  top left
    vertices.put(bounds.right).put(bounds.top).put(-1);  normals.put(normal);  //  top right

    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 2));
    indices.put((byte)(head + 0)).put((byte)(head + 1)).put((byte)(head + 3));

    head += 4;

    normal = new float[] { 0, -1, 0 };
    vertices.put(bounds.left).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(0);  normals.put(normal);  //  bottom right
    vertices.put(bounds.left).put(bounds.bottom).put(-1);  normals.put(normal);  //  bottom left
    vertices.put(bounds.right).put(bounds.bottom).put(-1);  normals.put(normal);  //  bottom right

    indices.put((byte)(head + 0)).put((byte)(head + 2)).put((byte)(head + 3));
    indices.put((byte)(head + 0)).put((byte)(head + 3)).put((byte)(head + 1));

    // The GL pointer calls read from each buffer's current position, so it must be rewound after
    // filling.
    vertices.position(0);
    normals.position(0);
    indices.position(0);
  }

  /**
   * Each channel is scaled from 0..255 to 0..1; for 0x80FF0000 this gives red 1, green 0, blue 0
   * and alpha 128/255, about 0.502.
   */
  public FlatGeometry setColor (int color) {
    this.color[0] = Color.red(color) / 255f;
    this.color[1] = Color.green(color) / 255f;
    this.color[2] = Color.blue(color) / 255f;
    this.color[3] = Color.alpha(color) / 255f;
    return this;
  }

  //  Set a z-translation for the model.
  public FlatGeometry setZOffset (float zOffset) { this.zOffset = zOffset; return this; }

  //  Set a z-scale for the model.
  public FlatGeometry setScaleZ (float scaleZ) { this.scaleZ = scaleZ; return this; }

  //  IGeometry
  @Override public RectF getBounds (RectF r) { r.set(bounds); return r; }
  /**
   * Color material makes the glColor4f color the lit surface color; client states and color
   * material are switched off at the end so they do not carry over to the next geometry drawn.
   */
  @Override public void draw (GL10 gl) {
    //  Setup color, color material, vertex and normal attributes.
    gl.glColor4f(color[0], color[1], color[2], color[3]);
    gl.glEnable(GL10.GL_COLOR_MATERIAL);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

    //  Draw the box.
    gl.glPushMatrix();
    // Translating before scaling means the scale acts on the mesh first: with scaleZ 0.5 and
    // zOffset 0.2 the box spans z = -0.3 to 0.2. The defaults 0 and 1 would change nothing, so the
    // calls are skipped.
    if (zOffset != 0) gl.glTranslatef(0, 0, zOffset);
    if (scaleZ != 1) gl.glScalef(1, 1, scaleZ);
    // capacity() is 30 byte indices, drawing all five faces as ten triangles.
    gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_BYTE, indices);
    gl.glPopMatrix();

    //  Turn off the vertex and normal attributes.
    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisable(GL10.GL_COLOR_MATERIAL);
  }
}
