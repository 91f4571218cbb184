/*
 * Tests BulletController on an open 10 x 10 map. Each test fires from a shooter at (2, 5). It then
 * steps the main looper in 40 ms slices and calls update once per slice. The listener records each
 * event as a string, in order, so whole sequences can be compared. The tests cover the fire rate
 * while the trigger is held, the stop on release, hits on moving tanks only, and bullets being
 * dropped past the widened map edge.
 */
package com.elravik.tanksector4.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravik.tanksector4.gl.geometry3d.BulletGeometry;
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
public class BulletControllerTest {
    /**
     * A hit is recorded as the tank's x times 10, rounded, so x 12.2 gives "hit 122".
     */
    private final List<String> events = new ArrayList<>();
    private TankGeometry shooter;
    private BulletController controller;

    @Before
    public void setUp() {
        shooter = tankAt(2, 5);
        // open 10 x 10 map: bullets are dropped 2.5 past each edge
        controller = new BulletController(new BulletGeometry(), shooter, new MapGeometry(10, 10, " ".repeat(100), 'x'));
        controller.addListener(new BulletController.BulletListener() {
            @Override public void onTankHit(float x, float y, TankGeometry tank) { events.add("hit " + Math.round(tank.getX() * 10)); }
            @Override public void onMapHit(float x, float y) { events.add("map"); }
            @Override public void onAngleChanged(float angle) { events.add("shot " + (int) angle); }
            @Override public void onReset() { events.add("reset"); }
        });
    }

    private TankGeometry tankAt(float x, float y) {
        return new TankGeometry(RuntimeEnvironment.getApplication()).setX(x).setY(y);
    }

    private void frames(long ms) {
        // 200 ms is 5 slices. The last idle delivers any work posted during the final update.
        for (long t = 0; t < ms; t += 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            controller.update();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firesEvery50msWhileMovingAndHeld() {
        controller.onControlsChanged(-1, 90);       // first shot at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        // 120 ms have passed since the first shot, so the shots due at 50 and 100 ms are both
        // fired here, for three in all.
        controller.update();                        // catches up: +50 and +100
        shooter.setMoving(false);
        frames(200);                                // a still tank does not fire
        shooter.setMoving(true);
        controller.onControlsChanged(-1, -1);       // released
        frames(200);
        // Releasing produces one reset. The still-tank frames and the frames after release add no
        // shots.
        assertEquals(List.of("shot 90", "shot 90", "shot 90", "reset"), events);
    }

    @Test
    public void hitsMovingTanksOnlyAndDropsBulletsOutOfBounds() {
        TankGeometry near = tankAt(3, 5), behind = tankAt(4, 5), edge = tankAt(12.2f, 7), beyond = tankAt(12.8f, 8);
        for (TankGeometry t : List.of(near, behind, edge, beyond)) controller.addTank(t);

        // An angle of 90 flies toward +x along y 5. near at x 3 is hit, and behind at x 4 gets no
        // event, so one bullet stops at its first hit.
        controller.fire(0, 2, 5, 90);
        frames(800);
        assertEquals(List.of("shot 90", "hit 30"), events);

        near.setMoving(false);                      // absorbs the bullet without a report
        controller.fire(0, 2, 5, 90);
        frames(800);
        // Only a third event, the shot, was added. The still tank gave no hit, and the bullet did
        // not go on to behind.
        assertEquals(3, events.size());

        controller.fire(0, 9, 7, 90);               // flies past the map edge into the widened bounds
        frames(80);                                 // fire(0, ...) takes one shot per 50 ms
        controller.fire(0, 9, 8, 90);               // is dropped at x = 12.5 before reaching 12.8
        frames(1600);
        // edge at x 12.2 is inside the bound at 12.5 and is hit. beyond at 12.8 is outside it and
        // never reported.
        assertEquals(List.of("shot 90", "hit 30", "shot 90", "shot 90", "shot 90", "hit 122"), events);
    }
}
