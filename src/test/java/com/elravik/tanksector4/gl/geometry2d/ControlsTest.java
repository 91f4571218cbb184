/*
 * Feeds Controls hand-built touch and joystick MotionEvents and records each angle pair the
 * listener reports as "left,right". The expected strings show the convention: 0 points down the
 * screen, 90 right, 180 up, 270 left, and -1 means that control is idle. A touch belongs to the
 * control whose half of the 800 by 480 view it falls in. A stick report is one event that carries
 * all four axes.
 */
package com.elravik.tanksector4.gl.geometry2d;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.SplashActivity;
import com.elravik.tanksector4.gl.Renderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * X and Y drive the left control and Z and RZ the right one, as the stick tests show.
     */
    private static final int[] AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };
    private final List<String> events = new ArrayList<>();
    private Controls controls;
    private View view;
    private InputDevice pad;

    @Before
    public void setUp() {
        Host.install();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        controls = new Controls(a, new Renderer(a, a.getLifecycleHelper()).setBounds(0, 0, 16, 16));
        // 160 dpi: radius 80, padding 16, so the centres are (96, 384) and (704, 384).
        controls.onSizeChanged(800, 480);
        // Angles are cut to int, so the expected strings hold whole degrees.
        controls.addListener((l, r) -> events.add((int) l + "," + (int) r));
        view = new View(a);
        view.layout(0, 0, 800, 480);
        InputDevice.Builder builder = new InputDevice.Builder().setName("pad").setSources(InputDevice.SOURCE_JOYSTICK);
        // The flat of 0.1 is what lets the 0.05 push in gamepadSticksGiveAngles count as idle.
        for (int axis : AXES) builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);   // flat 0.1
        pad = builder.build();
    }

    /**
     * Takes x, y pairs, one per pointer, and gives pointer i the id i.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        controls.onTouch(view, MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void stick(float... xyzrz) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        for (int i = 0; i < 4; i++) c.setAxisValue(AXES[i], xyzrz[i]);
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Sets the pad as the event's device, so the axis ranges and flat built in setUp go with
        // it.
        Shadow.<ShadowInputEvent>extract(e).setDevice(pad);
        controls.onGenericMotion(view, e);
    }

    @Test
    public void touchAnglesFollowTheViewHalves() {
        touch(MotionEvent.ACTION_DOWN, 96, 484);                       // below the left centre
        // second finger left of the right ring, but in the right half: right control, pointing left
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 96, 484, 410, 384);
        touch(MotionEvent.ACTION_MOVE, 196, 384, 704, 300);           // right of / above the centres
        // With no index in the action bits this lifts pointer 0, the left finger, which leaves
        // only the right control at 180.
        touch(MotionEvent.ACTION_POINTER_UP, 196, 384, 704, 300);     // first finger lifted
        assertEquals(List.of("0,-1", "0,270", "90,180", "-1,180"), events);
    }

    @Test
    public void cancelLiftsEveryFinger() {
        touch(MotionEvent.ACTION_DOWN, 96, 484);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 96, 484, 704, 484);
        touch(MotionEvent.ACTION_CANCEL, 96, 484, 704, 484);
        // The cancel idles both controls in one report rather than one report per finger.
        assertEquals(List.of("0,-1", "0,0", "-1,-1"), events);
    }

    @Test
    public void boundsAreTheSurface() {
        // The bounds are the size given to onSizeChanged, not the 16 by 16 renderer bounds.
        assertEquals(new RectF(0, 0, 800, 480), controls.getBounds(new RectF()));
    }

    @Test
    public void gamepadSticksGiveAngles() {
        stick(0, 1, 1, 0);          // left stick down, right stick right
        stick(-1, 0, 0, -1);        // left stick left, right stick up
        // 0.05 is below the flat of 0.1, so the left stick reads as idle while the right stick
        // keeps its 180.
        stick(0.05f, 0, 0, -1);     // left stick back inside its flat zone
        assertEquals(List.of("0,90", "270,180", "-1,180"), events);
    }

    @Test
    public void disabledControlsReportIdleAndStayQuiet() {
        touch(MotionEvent.ACTION_DOWN, 196, 384);
        controls.setEnabled(false);
        touch(MotionEvent.ACTION_MOVE, 96, 484);
        stick(1, 0, 1, 0);
        controls.setEnabled(true);   // reports the live state tracked while disabled
        // The final 90,90 is the state of the stick, which was sent last, not the 0 that the touch
        // move would have given the left control.
        assertEquals(List.of("90,-1", "-1,-1", "90,90"), events);
    }
}
