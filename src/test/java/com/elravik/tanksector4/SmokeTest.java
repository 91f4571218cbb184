package com.elravik.tanksector4;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Host.install();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FrameLayout gl = a.findViewById(R.id.glContainer);
        assertEquals(1, gl.getChildCount());
    }
}
