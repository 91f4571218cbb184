package com.elravik.tanksector4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Host.install();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FrameLayout gl = a.findViewById(R.id.glContainer);
        assertEquals(1, gl.getChildCount());
        Intent intent = new Intent(a, GameActivity.class).putExtra("mode", 1).putExtra("roomSize", 1);
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity g = c.get();
        Match m = new Match(g);
        long t0 = System.currentTimeMillis();
        int frames = m.play(g, 120000);
        System.out.println("frames " + frames + " in " + (System.currentTimeMillis() - t0) + " ms");
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        System.out.println(TankStats.unpackAll(GameActivity.getStatsExtra(shadowOf(g).getResultIntent())));
    }
}
