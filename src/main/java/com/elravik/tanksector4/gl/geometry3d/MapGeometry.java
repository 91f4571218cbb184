package com.elravik.tanksector4.gl.geometry3d;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/*
 * 3D boxes.
 *
 */
public final class MapGeometry implements Renderer.IGeometry {
  private static final String TAG = MapGeometry.class.getSimpleName();

  //  Convenience method to get a map string from a bitmap.
  public static String toMapString (Bitmap bitmap) {
    // Characters are appended row by row, as the constructor reads them: every x for y=0, then
    // y=1, and so on. Alpha is masked off, and any color other than pure black, white or blue
    // throws IllegalArgumentException.
    StringBuilder sb = new StringBuilder(bitmap.getWidth() * bitmap.getHeight());
    for (int y = 0; y < bitmap.getHeight(); y++)
      for (int x = 0; x < bitmap.getWidth(); x++) {
        int color = bitmap.getPixel(x, y) & 0x00FFFFFF;
        if (color == 0x00000000)  //  black
          sb.append('x');
        else if (color == 0x00FFFFFF)  //  white
          sb.append(' ');
        else if (color == 0x000000FF)  //  blue
          sb.append('.');
        else
          throw new IllegalArgumentException("color: " + Integer.toHexString(color));
      }
    return sb.toString();
  }

  private final int width;
  private final int height;
  /**
   * Row-major, indexed as row * width + column in map rows. isCollision keeps using it after
   * construction.
   */
  private final boolean[] solid;
  private final FloatBuffer vertices;
  private final FloatBuffer normals;
  private final ShortBuffer indices;
  private final RectF bounds = new RectF();
  private final float[] color = new float[] { 1, 1, 1, 1 };
  private float scaleZ = 1;
  private float zOffset = 0;

  //  map    contains the string map.
  //  c      character to detect, the solid part of the map.
  //  width  width=map_width
  //  height height=map_height
  //  Create a 3d box for every solid map cell.  The arguments are in "world" coordinates.
  public MapGeometry (int width, int height, String map, char c) {
    this.width = width;
    this.height = height;

    //  Mark the solid map cells.
    solid = new boolean[width * height];
    bounds.set(0, 0, width, height);

    // One slot per map cell, indexed like solid, where a non-null entry is a quad still to be
    // emitted. quad_count follows the number of non-null slots and sizes the buffers below.
    RectF[] quads = new RectF[width * height];
    int quad_count = 0;  //  after merges
    int merge_count = 0;
    char[] cell = new char[1];
    for (int i = 0; i < width; i++)
      for (int j = 0; j < height; j++) {
        // The map string is read row-major and must hold at least width * height characters, or
        // getChars throws.
        int index = j * width + i;
        map.getChars(index, index + 1, cell, 0);
        if (cell[0] == c) {
          solid[index] = true;

          //  Create a 2D quad at this map location.
          RectF quad = new RectF(i, j, i + 1, j + 1);
          // Flip to world y. For height 10, map row 0 spans y 10 (top) down to 9 (bottom), so top
          // > bottom and height() is -1 for a single cell.
          quad.top = height - quad.top;
          quad.bottom = height - quad.bottom;

          //  Merge horizontally with the cell to the left.
          RectF last_rect = index - 1 >= 0 ? quads[index - 1] : null;
          // A merge clears the absorbed slot and decrements quad_count, keeping the count equal to
          // the number of non-null slots.
          if (last_rect != null && last_rect.top == quad.top && last_rect.bottom == quad.bottom && last_rect.width() < 0) {
            quad.left = last_rect.left;
            quads[index - 1] = null;
            quad_count--;
            merge_count++;
          }

          //  Merge vertically with the cell above.
          last_rect = index - width >= 0 ? quads[index - width] : null;
          if (last_rect != null && last_rect.left == quad.left && last_rect.right == quad.right && Math.abs(last_rect.bottom - last_rect.top) < 0) {
            quad.top = last_rect.top;
            quads[index - width] = null;
            quad_count--;
            merge_count++;
          }

          quads[index] = quad;
          quad_count++;
        }
      }
    LogX.log(TAG, "MapGeometry: quadCount=" + quad_count + " mergeCount=" + merge_count);
    LogX.log(TAG, "MapGeometry: isCollision 1=" + isCollision(.1f, .1f) + " 0=" + isCollision(.1f, height - .1f));

    // Each quad reserves five faces of 4 vertices. For 10 quads that is 200 vertices, 2400 bytes
    // per float buffer, and 300 short indices (600 bytes).
    int geometry_count = quad_count * 4 * 5;  //  4 vertices per face, 5 faces per quad
    vertices = ByteBuffer.allocateDirect(3 * 4 * geometry_count).order(ByteOrder.nativeOrder()).asFloatBuffer();
    normals = ByteBuffer.allocateDirect(3 * 4 * geometry_count).order(ByteOrder.nativeOrder()).asFloatBuffer();
    indices = ByteBuffer.allocateDirect(2 * 6 * 5 * quad_count).order(ByteOrder.nativeOrder()).asShortBuffer();

    // Indices are drawn as GL_UNSIGNED_SHORT. head is a short, but each cast keeps the low 16
    // bits, so vertex numbers up to 65535 still address correctly.
    short head = 0;
    float[] normal;

    // Every quad gets a top face, while each wall below may be skipped.
    normal = new float[] { 0, 0, 1 };
    for (RectF rect : quads)
      if (rect != null) {
        vertices.put(rect.left).put(rect.top).put(0);    normals.put(normal);  //  top left
        vertices.put(rect.right).put(rect.top).put(0);  normals.put(normal);  //  top right
        vertices.put(rect.left).put(rect.bottom).put(0);  normals.put(normal);  //  bottom left
        vertices.put(rect.right).put(rect.bottom).put(0);  normals.put(normal);  //  bottom right

        indices.put((short)(head + 0)).put((short)(head + 2)).put((short)(head + 3));
        indices.put((short)(head + 0)).put((short)(head + 3)).put((short)(head + 1));

        head += 4;
      }

    normal = new float[] { -1, 0, 0 };
    // The probe goes half a cell past the left edge, at the center of the neighbor cell. Only a
    // single-cell quad (height -1) with a solid neighbor there loses this wall. isCollision is
    // false outside the map, so border cells keep their wall.
    for (RectF rect : quads)
      if (rect != null && (rect.height() != -1 || !isCollision(rect.left - .5f, rect.centerY())))  //  single cells next to a solid cell get no wall
      {
        vertices.put(rect.left).put(rect.top).put(0);    normals.put(normal);  //  top left
        vertices.put(rect.left).put(rect.bottom).put(0);  normals.put(normal);  //  bottom left
        vertices.put(rect.left).put(rect.top).put(-1);    normals.put(normal);  //  top left
        vertices.put(rect.left).put(rect.bottom).put(-1);  normals.put(normal);  //  bottom left

        indices.put((short)(head + 0)).put((short)(head + 2)).put((short)(head + 3));
        indices.put((short)(head + 0)).put((short)(head + 3)).put((short)(head + 1));

        head += 4;
      }

    normal = new float[] { 1, 0, 0 };
    // Same test on the right neighbor, with the index order reversed from the left wall to keep
    // these triangles facing +x.
    for (RectF rect : quads)
      if (rect != null && (rect.height() != -1 || !isCollision(rect.right + .5f, rect.centerY())))
      {
        vertices.put(rect.right).put(rect.top).put(0);    normals.put(normal);  //  top right
        vertices.put(rect.right).put(rect.bottom).put(0);  normals.put(normal);  //  bottom right
        vertices.put(rect.right).put(rect.top).put(-1);    normals.put(normal);  //  top right
        vertices.put(rect.right).put(rect.bottom).put(-1);  normals.put(normal);  //  bottom right

        indices.put((short)(head + 0)).put((short)(head + 3)).put((short)(head + 2));
        indices.put((short)(head + 0)).put((short)(head + 1)).put((short)(head + 3));

        head += 4;
      }

    normal = new float[] { 0, 1, 0 };
    // For the y walls a single cell is detected by width 1. The probe goes half a cell above the
    // top edge, which is the previous map row.
    for (RectF rect : quads)
      if (rect != null && (rect.width() != 1 || !isCollision(rect.centerX(), rect.top + .5f)))
      {
        vertices.put(rect.left).put(rect.top).put(0);    normals.put(normal);  //  top left
        vertices.put(rect.right).put(rect.top).put(0);  normals.put(normal);  //  top right
        vertices.put(rect.left).put(rect.top).put(-1);    normals.put(normal);  //  top left
        vertices.put(rect.right).put(rect.top).put(-1);  normals.put(normal);  //  top right

        indices.put((short)(head + 0)).put((short)(head + 3)).put((short)(head + 2));
        indices.put((short)(head + 0)).put((short)(head + 1)).put((short)(head + 3));

        head += 4;
      }

    normal = new float[] { 0, -1, 0 };
    // The probe goes half a cell below the bottom edge, which is the next map row.
    for (RectF rect : quads)
      if (rect != null && (rect.width() != 1 || !isCollision(rect.centerX(), rect.bottom - .5f)))
      {
        vertices.put(rect.left).put(rect.bottom).put(0);  normals.put(normal);  //  bottom left
        vertices.put(rect.right).put(rect.bottom).put(0);  normals.put(normal);  //  bottom right
        vertices.put(rect.left).put(rect.bottom).put(-1);  normals.put(normal);  //  bottom left
        vertices.put(rect.right).put(rect.bottom).put(-1);  normals.put(normal);  //  bottom right

        indices.put((short)(head + 0)).put((short)(head + 2)).put((short)(head + 3));
        indices.put((short)(head + 0)).put((short)(head + 3)).put((short)(head + 1));

        head += 4;
      }

    // Rewind before drawing, because the GL pointer calls read from the current position.
    vertices.position(0);
    normals.position(0);
    indices.position(0);
  }

  public MapGeometry setColor (int color) {
    this.color[0] = Color.red(color) / 255f;
    this.color[1] = Color.green(color) / 255f;
    this.color[2] = Color.blue(color) / 255f;
    this.color[3] = Color.alpha(color) / 255f;
    return this;
  }

  //  Set a z-scale for the model.
  public MapGeometry setScaleZ (float scaleZ) { this.scaleZ = scaleZ; return this; }

  //  Set a z-translation for the model.
  public MapGeometry setZOffset (float zOffset) { this.zOffset = zOffset; return this; }

  public int getWidth () { return width; }
  public int getHeight () { return height; }

  /**
   * Only the four corners are tested. Cells are 1x1, so a rectangle at most one cell wide and tall
   * cannot overlap a solid cell without a corner inside it, but a larger rectangle can.
   */
  public boolean collidesWith (RectF r) {
    if (isCollision(r.left, r.top)) return true;
    if (isCollision(r.right, r.top)) return true;
    if (isCollision(r.left, r.bottom)) return true;
    if (isCollision(r.right, r.bottom)) return true;
    return false;
  }

  /**
   * World y=0 flips to row height, which is out of range, while world y=height flips to row 0. The
   * map therefore covers x in [0, width) and y in (0, height]. For height 10, y=0.1 becomes 9.9,
   * which is row 9, the last row of the string.
   */
  public boolean isCollision (float x, float y) {
    //  The map is y-flipped, so flip our space.
    y = height - y;
    // The range check must come before the cast, because (int) truncates toward zero and x = -0.5
    // would otherwise land in column 0.
    if (x < 0 || x >= width || y < 0 || y >= height) return false;
    return solid[(int)y * width + (int)x];
  }

  //  IGeometry
  @Override public RectF getBounds (RectF r) { r.set(bounds); return r; }
  @Override public void draw (GL10 gl) {
    //  Setup color, color material, vertex and normal attributes.
    gl.glColor4f(color[0], color[1], color[2], color[3]);
    gl.glEnable(GL10.GL_COLOR_MATERIAL);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

    //  Draw the boxes.
    gl.glPushMatrix();
    if (zOffset != 0) gl.glTranslatef(0, 0, zOffset);
    if (scaleZ != 1) gl.glScalef(1, 1, scaleZ);
    // Indices are a ShortBuffer here, so the type is GL_UNSIGNED_SHORT rather than the byte type
    // of the single boxes.
    gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
    gl.glPopMatrix();

    //  Turn off the vertex and normal attributes.
    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisable(GL10.GL_COLOR_MATERIAL);
  }
}
