/*
 * Checks LineOfSight on an 8 by 3 map: a view is allowed up to a distance of 5 inclusive, and is
 * blocked by a wall cell or by leaving the map.
 */
package com.elravik.tanksector4.util;

import static org.junit.Assert.*;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineOfSightTest {
    @Test
    public void rangeWallsAndMapEdgeBlockTheView() {
        // 8 x 3, one wall at world cell (2, 0).
        LineOfSight los = new LineOfSight(new MapGeometry(8, 3, "                  x     ", 'x'));

        assertTrue(los.hasLineOfSight(0.5f, 1.5f, 5.5f, 1.5f));   // exactly the range
        // At x = 3 this line is at y 1.33, above the wall cell's top at y 1.
        assertTrue(los.hasLineOfSight(0.5f, 2.5f, 3.5f, 1.1f));   // diagonal over the wall
        assertFalse(los.hasLineOfSight(0.5f, 1.5f, 5.6f, 1.5f));  // beyond the range
        assertFalse(los.hasLineOfSight(4.5f, 0.5f, 0.5f, 0.5f));  // through the wall
        // At x = 2 this line is at y 0.85, inside the wall cell.
        assertFalse(los.hasLineOfSight(0.5f, 0.5f, 3.5f, 1.2f));  // diagonal clipping the wall
        assertFalse(los.hasLineOfSight(3.5f, 2.5f, 3.5f, 3.5f));  // leaves the map
    }
}
