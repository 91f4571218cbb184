/*
 * Robolectric tests of the title screen and of a one-player match started from it. startMatch
 * clicks the one-player button, takes the GameActivity intent the title screen started and builds
 * the game from that intent. Match then drives frames until the game finishes or a time cap is
 * hit. The tests check the title screen's views, the timing of the intro, the stats a finished
 * match returns, and that Back cancels with no stats.
 */
package com.elravik.tanksector4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import com.elravik.lib.SoundLib;
import com.elravik.tanksector4.combined.Board;
import com.elravik.tanksector4.combined.Tank;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The title screen, and a one-player match started from it. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    private SplashActivity splash;

    @Before
    public void setUp() {
        Host.install();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private GameActivity startMatch() {
        splash.findViewById(R.id.button1Player).performClick();
        Intent intent = Start.startedFor(splash, GameActivity.class).intent;
        // The one-player button must send mode 1 in the "mode" extra.
        assertEquals(1, intent.getIntExtra("mode", -1));
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    @Test
    public void titleScreenShowsButtonsOverTheDemo() {
        for (int id : new int[] { R.id.button1Player, R.id.buttonSound, R.id.buttonHelp, R.id.buttonMenu }) {
            assertTrue(splash.findViewById(id).isShown());
        }
        FrameLayout glContainer = splash.findViewById(R.id.glContainer);
        assertTrue(glContainer.getChildAt(0) instanceof GLSurfaceView);
        // The title screen keeps four SoundLib instances in its "soundLibs" field.
        List<SoundLib> demoTanks = ReflectionHelpers.getField(splash, "soundLibs");
        assertEquals(4, demoTanks.size());
        Bitmap board = Board.chooseRandomBoard(splash);
        assertEquals(16, board.getWidth());
        // The map string's length equals 16 times 16.
        assertEquals(16 * 16, MapGeometry.toMapString(board).length());
    }

    @Test
    public void matchEndsWithStatsOfFourTanksPlayerFirst() {
        GameActivity game = startMatch();
        // The cap of 200000 ms allows at most 5000 frames; a normal match ends well before it.
        int frames = new Match(game).play(game, 200000L);
        // 1 s delay and 3 s intro zoom run inside the 90 s countdown, then the 3 s closing zoom.
        assertTrue("frames " + frames, frames * Match.FRAME_MILLIS >= 93000L);
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        List<TankStats> stats = TankStats.unpackAll(GameActivity.getStatsExtra(shadowOf(game).getResultIntent()));
        assertEquals(4, stats.size());
        // Nobody steers the player, so only the three enemies fire.
        assertEquals(0, stats.get(0).shotsFired);
        int kills = 0, deaths = 0;
        for (int i = 1; i < 4; i++) {
            assertTrue(stats.get(i).shotsFired > 0);
        }
        for (TankStats s : stats) {
            kills += s.kills;
            // Self-inflicted deaths have no killer, so the kills across all tanks must equal the
            // deaths minus those.
            deaths += s.deaths - s.selfInflicted;
        }
        assertEquals(kills, deaths);
    }

    @Test
    public void controlsAndEnemiesWaitForTheIntroZoom() {
        GameActivity game = startMatch();
        Match match = new Match(game);
        Tank[] enemies = ReflectionHelpers.getField(game, "tanks");
        // 3000 ms is before the 1 s delay and the 3 s intro zoom end, so the enemy is still. After
        // 1500 ms more, 4.5 s have passed and it moves.
        match.play(game, 3000L);
        assertFalse(enemies[0].getTankGeometry().isMoving());
        match.play(game, 1500L);
        assertTrue(enemies[0].getTankGeometry().isMoving());
    }

    @Test
    public void backDuringMatchCancelsWithoutStats() {
        GameActivity game = startMatch();
        new Match(game).play(game, 10000L);
        game.onBackPressed();
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        assertNull(GameActivity.getStatsExtra(shadowOf(game).getResultIntent()));
        // Hand the cancelled result to the title screen, the step that would start the stats
        // screen after a finished match.
        shadowOf(splash).receiveResult(new Intent(splash, GameActivity.class), Activity.RESULT_CANCELED, shadowOf(game).getResultIntent());
        boolean statsStarted = true;
        // startedFor throws an AssertionError when nothing matches, so catching it means no stats
        // screen was started.
        try {
            Start.startedFor(splash, StatsActivity.class);
        } catch (AssertionError expected) {
            statsStarted = false;
        }
        assertFalse(statsStarted);
    }
}
