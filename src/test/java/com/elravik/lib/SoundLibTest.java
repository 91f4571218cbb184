/*
 * Robolectric tests for SoundLib driven through an activity lifecycle. Every MediaPlayer
 * Robolectric creates is captured, and its shadow is set to emulate device errors on calls made in
 * a bad state. Setup installs the host media info, builds one sound and advances the clock 100 ms
 * so the player is prepared. The tests then check that playback survives a stop and restart, and
 * that an item without an id is ignored.
 */
package com.elravik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundLibTest {
    public static class Screen extends BaseLifecycleActivity {
    }

    /**
     * Filled by the create listener, in creation order, with every player the library makes.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<Screen> controller;
    private SoundLib sound;

    @Before
    public void setUp() {
        // Host.install gives every data source media info, without which the shadow players cannot
        // prepare.
        Host.install();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A call in a state that does not allow it puts the player in its error state, as on a device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        controller = Robolectric.buildActivity(Screen.class).setup();
        sound = new SoundLib.Builder(controller.get()).addSound(1, R.raw.explode, 1.0f, false)
                .build(controller.get().getLifecycleHelper());
        // The players are prepared 100 ms after the build.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playsAgainAfterTheActivityStopsAndRestarts() {
        // A full stop and restart cycle, ending with window focus as on a device.
        controller.pause().stop().restart().resume().windowFocusChanged(true);
        sound.play(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Still exactly one player: the restart did not create a second player.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void menuItemWithoutIdIsNotASoundItem() {
        assertFalse(sound.onOptionsItemSelected(new RoboMenuItem()));
        // Rejecting the item must leave the sound setting unchanged.
        assertTrue(sound.isEnabled());
    }
}
