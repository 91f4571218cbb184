/*
 * Checks that RespawnLocation picks, among the cells marked on the second map, the spawn whose
 * distances to all tanks add up to the most, and writes it into the given point.
 */
package com.elravik.tanksector4.util;

import static org.junit.Assert.*;

import android.graphics.PointF;

import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RespawnLocationTest {
    @Test
    public void picksTheSpawnWithTheLargestSummedDistance() {
        Host.install();
        // 10 x 2; spawns at (4.5, 0.5), distances 4 + 5 = 9, and (9.5, 1.5), distances 9.06 + 1.
        MapGeometry walls = new MapGeometry(10, 2, "                    ", 'x');
        // Index 9 is row 0, column 9, which is world (9.5, 1.5); index 14 is row 1, column 4,
        // which is world (4.5, 0.5).
        MapGeometry floor = new MapGeometry(10, 2, "         x    x     ", 'x');
        RespawnLocation spawns = new RespawnLocation(walls, floor);
        // Samples the spawns in turn instead of at random.
        ReflectionHelpers.setField(spawns, "random", new Random() {
            int next;
            // Returns 0, 1, 2 and so on modulo the bound, a fixed sequence in place of chance.
            @Override public int nextInt(int bound) { return next++ % bound; }
        });
        spawns.addTank(new TankGeometry(RuntimeEnvironment.getApplication()).setX(0.5f).setY(0.5f));
        spawns.addTank(new TankGeometry(RuntimeEnvironment.getApplication()).setX(9.5f).setY(0.5f));

        PointF point = new PointF();
        assertSame(point, spawns.pickFarthestSpawn(point));
        // (9.5, 1.5) wins with a sum of about 10.06 against 9.
        assertEquals(new PointF(9.5f, 1.5f), point);
    }
}
