/*
 * Tests a two-tank duel on a 10 x 10 map with a floor strip next to water. Frames are driven by
 * hand through the Renderer with a GL10 that does nothing. The player is steered by touch events
 * on Controls. Kill-shot listeners can veto kills. TankStats records hits, kills, deaths and
 * self-inflicted deaths. Hits that land after a tank has stopped must not count.
 */
package com.elravik.tanksector4.combined;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.SplashActivity;
import com.elravik.tanksector4.TankStats;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.MeterGeometry;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TankTest {
    /**
     * Every GL10 call does nothing and returns 0 for int methods and null for the rest. This lets
     * the renderer draw frames without a real GL context.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

    private static void play(Renderer renderer, long ms) {
        // Each 40 ms step draws one frame, then idles the main looper by 40 ms. That runs posted
        // work and advances the clock in step with the frames. 1500 ms is 38 frames.
        for (long t = 0; t < ms; t += 40) {
            renderer.onDrawFrame(GL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private static void touch(Controls controls, View view, int action, float x, float y) {
        // Down and event times are both 0. The event goes straight to the controls' onTouch with
        // the given view.
        controls.onTouch(view, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Renderer renderer;
    private Tank player, enemy;
    private Controls controls;
    private View view;

    @Before
    public void duel() {
        Host.install();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        renderer = new Renderer(activity, activity.getLifecycleHelper()).setBounds(0, 0, 16, 16);
        String map = "xxxxxxxxxx" + "x     ...x".repeat(8) + "xxxxxxxxxx";     // floor x 1-6, water x 6-9
        MapGeometry walls = new MapGeometry(10, 10, map, 'x'), floor = new MapGeometry(10, 10, map, ' ');
        player = new Tank(activity, walls, floor, renderer);
        enemy = new Tank(activity, walls, floor, renderer);
        player.addPeer(enemy);
        enemy.addPeer(player);
        // Both tanks stand in floor column 5, one unit apart, with the enemy above the player. The
        // water starts just to their right at x 6.
        player.getTankGeometry().setX(5.5f).setY(3);
        enemy.getTankGeometry().setX(5.5f).setY(4);
        controls = new Controls(activity, renderer);
        controls.onSizeChanged(800, 480);           // 160 dpi: centres (96, 384) and (704, 384)
        view = new View(activity);
        view.layout(0, 0, 800, 480);
        // Only the player is tied to the controls. The enemy gets no input and stays where it was
        // put.
        player.makePlayer(controls);
    }

    @Test
    public void twentyHitsThenKillAttemptsVetoThenKillAndSelfInflictedDeath() {
        // The first two kill attempts are vetoed; each records the shooter's hit count.
        List<Integer> attempts = new ArrayList<>();
        // The listener is added to the enemy's private killShotListeners by reflection. Its return
        // value decides whether a kill attempt goes ahead.
        List<Tank.KillShotListener> listeners = ReflectionHelpers.getField(enemy, "killShotListeners");
        listeners.add((source, target) -> {
            assertEquals(player, source);
            assertEquals(enemy, target);
            attempts.add(player.getStats().shotsHit);
            // Returning false on the first two calls vetoes those kills. The third call returns
            // true.
            return attempts.size() > 2;
        });

        touch(controls, view, MotionEvent.ACTION_DOWN, 704, 300);    // fire up the screen: +y, at the enemy
        play(renderer, 1500);
        touch(controls, view, MotionEvent.ACTION_UP, 704, 300);
        play(renderer, 600);
        TankStats p = player.getStats(), e = enemy.getStats();
        // The three attempts came on successive hits, the first when the player had 21 hits. So
        // each vetoed attempt still counted its hit.
        assertEquals(List.of(21, 22, 23), attempts);
        assertEquals(23, p.shotsHit);               // the lowered enemy absorbs later shots unreported
        assertEquals(1, p.kills);
        assertEquals(1, e.deaths);
        assertEquals(0, e.selfInflicted);

        touch(controls, view, MotionEvent.ACTION_DOWN, 196, 384);    // drive right, off the floor
        // The touch is 100 px right of the left control's centre at (96, 384). It drives the
        // player from x 5.5 into the water, where it dies by its own doing.
        play(renderer, 600);
        assertEquals(1, p.deaths);
        assertEquals(1, p.selfInflicted);
    }

    @Test
    public void hitsQueuedBehindTheKillShotDoNotKillTheStoppedTankAgain() {
        ((MeterGeometry) ReflectionHelpers.getField(enemy, "healthMeter")).setValue(0);
        touch(controls, view, MotionEvent.ACTION_DOWN, 704, 300);    // fire at the enemy
        for (int frame = 0; frame < 12; frame++) {  // GL frames run ahead of the main looper
            renderer.onDrawFrame(GL);
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        // A single idle then delivers every queued hit in one pass, after the enemy has already
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        TankStats p = player.getStats(), e = enemy.getStats();
        assertEquals(1, p.kills);
        assertEquals(1, e.deaths);
        assertEquals(1, p.shotsHit);                // later hits on the stopped enemy are ignored
    }
}
