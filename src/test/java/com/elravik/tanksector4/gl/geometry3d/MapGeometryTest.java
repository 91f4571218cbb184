/*
 * Checks how MapGeometry reads maps. toMapString turns a bitmap into one character per pixel, row
 * by row from the top. isCollision flips the rows, so the first row of the string is the top of
 * the world.
 */
package com.elravik.tanksector4.gl.geometry3d;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapGeometryTest {
  @Test
  public void toMapStringGoesRowByRowSoTheMapMatchesTheBitmapAndRejectsOtherColours() {
    Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
    int[] column0 = { 0xFF000000, 0xFFFFFFFF, 0xFF0000FF };
    int[] column1 = { 0xFFFFFFFF, 0xFF0000FF, 0xFF000000 };
    for (int y = 0; y < 3; y++) {
      bitmap.setPixel(0, y, column0[y]);
      bitmap.setPixel(1, y, column1[y]);
    }
    // Black maps to x, white to a space and blue to a dot, so the rows (black, white), (white,
    // blue) and (blue, black) give "x " + " ." + ".x".
    assertEquals("x  ..x", MapGeometry.toMapString(bitmap));
    // Pixel (x, y) is the cell at world (x, height - y): the blue ones, and only they, are water.
    MapGeometry water = new MapGeometry(2, 3, MapGeometry.toMapString(bitmap), '.');
    for (int x = 0; x < 2; x++)
      for (int y = 0; y < 3; y++)
        assertEquals(x + "," + y, bitmap.getPixel(x, y) == 0xFF0000FF, water.isCollision(x + .5f, 3 - y - .5f));

    bitmap.setPixel(1, 2, 0xFFFF0000);
    assertThrows(IllegalArgumentException.class, () -> MapGeometry.toMapString(bitmap));
  }

  @Test
  public void isCollisionFlipsRowsToWorldYAndIsFalseOutside() {
    // Row 0 covers world y in (1, 2], row 1 covers (0, 1].
    MapGeometry map = new MapGeometry(3, 2, "x    x", 'x');
    assertTrue(map.isCollision(0.5f, 1.5f));
    // A row's upper bound is inclusive: y = 2 still lands in row 0.
    assertTrue(map.isCollision(0.5f, 2f));
    assertTrue(map.isCollision(2.5f, 0.5f));
    assertFalse(map.isCollision(0.5f, 0.5f));
    assertFalse(map.isCollision(2.5f, 1.5f));

    assertFalse(map.isCollision(-0.5f, 1.5f));
    assertFalse(map.isCollision(0.5f, 2.5f));
    assertFalse(map.isCollision(3f, 0.5f));
    // A row's lower bound is exclusive, so y = 0 misses the wall cell at column 2 of row 1.
    assertFalse(map.isCollision(2.5f, 0f));
  }
}
