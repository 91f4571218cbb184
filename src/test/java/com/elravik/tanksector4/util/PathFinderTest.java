/*
 * Checks that PathFinder fills the list it is given with a unit-step route of cell centres around
 * walls and returns that same list. When the goal is a wall or cannot be reached, it returns null
 * and leaves the list empty.
 */
package com.elravik.tanksector4.util;

import static org.junit.Assert.*;

import android.graphics.PointF;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathFinderTest {
    @Test
    public void routesAroundWallsAndRefusesUnwalkableEnds() {
        // 5 x 3; a wall at world x = 2 for y = 0 and 1, so the route must pass cell (2, 2).
        MapGeometry walls = new MapGeometry(5, 3, "       x    x  ", 'x');
        MapGeometry floor = new MapGeometry(5, 3, "xxxxxxxxxxxxxxx", 'x');
        PathFinder finder = new PathFinder(walls, floor);
        List<PointF> path = new ArrayList<>();

        assertSame(path, finder.findPath(0.2f, 0.7f, 4.5f, 0.5f, path));
        // The shortest route crosses 9 cells in 8 unit steps. The first entry is the exact start
        // point in place of its cell's centre, and the last is the goal, which here is already a
        // cell centre.
        assertEquals(9, path.size());
        assertEquals(new PointF(0.2f, 0.7f), path.get(0));
        assertEquals(new PointF(4.5f, 0.5f), path.get(8));
        assertTrue(path.contains(new PointF(2.5f, 2.5f)));
        for (int i = 1; i < path.size() - 1; i++) {
            PointF p = path.get(i);
            assertFalse(walls.isCollision(p.x, p.y));
            PointF q = path.get(i + 1);
            // Between cell centres each step changes x or y by exactly 1, never both.
            assertEquals(1f, Math.abs(q.x - p.x) + Math.abs(q.y - p.y), 1e-6f);
        }

        assertNull(finder.findPath(0.5f, 0.5f, 2.5f, 0.5f, path));
        assertTrue(path.isEmpty());

        // A full wall column at x = 2 leaves no route between the two sides.
        finder = new PathFinder(new MapGeometry(5, 3, "  x    x    x  ", 'x'), floor);
        assertNull(finder.findPath(0.5f, 0.5f, 4.5f, 0.5f, path));
        assertTrue(path.isEmpty());
    }
}
