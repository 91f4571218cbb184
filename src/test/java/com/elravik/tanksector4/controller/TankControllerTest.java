/*
 * Tests TankController moving a tank over a wall map and a floor map built from the same layout.
 * Each test steps the main looper by set amounts of time and calls update once per step. The
 * listener records move-ended, stopped and path-complete events in order. The tests cover sliding
 * along a wall, ending a move on leaving the floor, and the lower, travel, rise cycle after
 * stopMovement.
 */
package com.elravik.tanksector4.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TankControllerTest {
    // 10 x 10: wall ring, floor in columns 1-5, water in columns 6-8 (world y = 10 - row).
    static final String MAP = "xxxxxxxxxx" + "x     ...x".repeat(8) + "xxxxxxxxxx";

    private final List<String> events = new ArrayList<>();
    private TankGeometry tank;
    private TankController controller;

    @Before
    public void setUp() {
        // The raised tank sits at height -1. The tests expect -1.5 while lowered and -1 again
        // after it rises.
        tank = new TankGeometry(RuntimeEnvironment.getApplication()).setHeight(-1);
        controller = new TankController(tank, new MapGeometry(10, 10, MAP, 'x'), new MapGeometry(10, 10, MAP, ' '));
        controller.addListener(new TankController.TankListener() {
            // sequence is the number of the move that ended. In these tests it is always 1.
            @Override public void onMoveEnded(boolean completed, int sequence) { events.add("ended " + completed + " " + sequence); }
            @Override public void onStopped() { events.add("stopped"); }
            @Override public void onPathComplete() { events.add("path"); }
        });
    }

    private void tick(long ms, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            controller.update();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragIntoWallSlidesAlongIt() {
        tank.setX(1.5f).setY(5);
        controller.onControlsChanged(315, -1);      // down-left, towards the left wall
        tick(40, 26);                              // 1 s of dragging after the first frame
        // Square half side 0.2: x stops before the wall at 1.0, y keeps going at 0.0566 per frame.
        assertTrue(tank.getX() >= 1.2f && tank.getX() < 1.25f);
        // 25 frames each move y down by 0.0566, about 1.415 in all. No event fires because the
        // tank stays on the floor.
        assertEquals(5 - 25 * 0.0566f, tank.getY(), 0.01f);
        assertEquals(List.of(), events);
    }

    @Test
    public void leavingTheFloorEndsTheMoveAsRelocating() {
        tank.setX(5.5f).setY(5);
        controller.onControlsChanged(90, -1);       // right, into the water
        tick(40, 12);
        assertEquals(List.of("ended true 1"), events);
        assertFalse(tank.isMoving());
        // From x 5.5, 9 frames of 0.08 reach 6.22. That is the first x whose left edge, 0.2 back,
        // is past the floor's end at 6. 8 frames would only reach 6.14.
        assertEquals(6.22f, tank.getX(), 0.01f);     // stopped on the first frame fully off the floor
    }

    @Test
    public void stopMovementLowersTankAndSendsItToTarget() {
        tank.setX(2.5f).setY(5);
        // stopMovement ends the move as not completed, stops the tank and lowers it by 0.5.
        // setTarget gives it the place to travel to once lowered.
        controller.setTarget(4.5f, 5).stopMovement();
        tick(333, 1);
        assertEquals(List.of("ended false 1"), events);
        assertFalse(tank.isMoving());
        assertEquals(-1.5f, tank.getHeight(), 0.01f);
        tick(334, 1);                              // lowered: off along the path at 0.008 per ms
        tick(100, 1);
        // The first 100 ms of travel at 0.008 per ms moves 0.8, from 2.5 to 3.3. A direction of 90
        // means it heads toward +x.
        assertEquals(3.3f, tank.getX(), 0.01f);
        assertEquals(90, tank.getDirection(), 0.01f);
        tick(150, 1);                              // at the target, rising
        // 150 ms at 0.008 per ms covers exactly the remaining 1.2, so the tank arrives at 4.5.
        assertEquals(4.5f, tank.getX(), 0.001f);
        assertFalse(tank.isMoving());
        tick(667, 1);
        assertEquals(-1, tank.getHeight(), 0.001f);
        assertTrue(tank.isMoving());
        // After rising for 667 ms, the tank is back at -1 and moving again, and only then is
        // "stopped" reported.
        assertEquals(List.of("ended false 1", "stopped"), events);
    }
}
