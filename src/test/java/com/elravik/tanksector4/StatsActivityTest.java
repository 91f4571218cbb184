/*
 * Robolectric tests of the stats screen, built with the same extras StatsActivity.start sends.
 * Setup signs out and clears the static records that AchievementsClient and LeaderboardsClient
 * keep, since they outlive a test. Tests build TankStats with tank, start the screen with stats
 * and count ad callbacks in the "StatsActivity" log. They cover banner and interstitial ads, games
 * services only when signed in, bolding of the best value in each column, kills totalled across
 * games, and which achievements unlock or increment.
 */
package com.elravik.tanksector4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The stats screen: ads, games services, bolding, total kills and achievements. */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    @Before
    public void setUp() {
        GoogleSignIn.getClient((Activity) null, new GoogleSignInOptions.Builder().build()).signOut();
        AchievementsClient.unlocked.clear();
        AchievementsClient.steps.clear();
        LeaderboardsClient.scores.clear();
        Host.install();
    }

    /** A tank's stats: kills, deaths, self-inflicted, shots fired, shots hit. */
    static TankStats tank(int kills, int deaths, int self, int fired, int hit) {
        TankStats t = new TankStats();
        t.kills = kills;
        t.deaths = deaths;
        t.selfInflicted = self;
        t.shotsFired = fired;
        t.shotsHit = hit;
        return t;
    }

    /** Starts the screen as StatsActivity.start does. */
    static StatsActivity stats(boolean multiplayer, TankStats... tanks) {
        // A mutable copy is made because packAll takes a List.
        List<TankStats> list = new ArrayList<>(java.util.Arrays.asList(tanks));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatsActivity.class)
                .putExtra("activity_stats", TankStats.packAll(list))
                .putExtra("multiplayer", multiplayer)
                .putExtra("play_friends", false);
        return Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
    }

    /**
     * Handing the sign-in API an intent carrying an email leaves that account signed in, which
     * makes games services report.
     */
    static void signIn() {
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", "player@example.com"));
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts log entries under the "StatsActivity" tag whose message is exactly the given text.
     */
    static int logged(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsActivity")) {
            if (item.msg.equals(message)) n++;
        }
        return n;
    }

    @Test
    public void bannerAndInterstitialOnDoneAndBack() {
        StatsActivity a = stats(false, tank(1, 1, 0, 2, 1));
        ViewGroup container = a.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView banner = (AdView) container.getChildAt(0);
        // The banner's ad request is made after a short delay, so 20 ms of idling lets it load.
        idleFor(20);
        assertNotNull(banner.getLoadedRequest());

        // Done finishes the screen and shows one interstitial, which then closes.
        a.findViewById(R.id.buttonDone).performClick();
        assertTrue(a.isFinishing());
        idleFor(20);
        assertEquals(1, logged("onAdShown"));
        assertEquals(1, logged("onAdClosed"));

        // Back shows a second interstitial, so each counter reaches 2.
        a.onBackPressed();
        idleFor(20);
        assertEquals(2, logged("onAdShown"));
        assertEquals(2, logged("onAdClosed"));
    }

    @Test
    public void disabledAdsHideTheContainerAndFetchNothing() {
        // Ads are turned off on a first screen, and a second screen built afterwards must still
        // have them off, so the setting outlives the instance.
        stats(false, tank(1, 1, 0, 2, 1)).ads.setEnabled(false);
        StatsActivity a = stats(false, tank(1, 1, 0, 2, 1));
        idleFor(20);
        assertEquals(View.GONE, a.findViewById(R.id.adContainer).getVisibility());
        a.findViewById(R.id.buttonDone).performClick();
        a.onBackPressed();
        idleFor(20);
        assertEquals(0, logged("onAdShown"));
    }

    @Test
    public void gamesServicesOnlyWithAnAccount() {
        // Signed out, a multiplayer game records no achievement, step or score.
        stats(true, tank(2, 0, 1, 5, 2));
        assertTrue(AchievementsClient.unlocked.isEmpty());
        assertTrue(AchievementsClient.steps.isEmpty());
        assertTrue(LeaderboardsClient.scores.isEmpty());

        signIn();
        stats(true, tank(2, 0, 1, 5, 2));
        assertFalse(AchievementsClient.unlocked.isEmpty());
        // Signed in, the multiplayer game adds one step to achievement_online, and the top-kills
        // board gets this game's 2 kills.
        assertEquals(Integer.valueOf(1), AchievementsClient.steps.get("achievement_online"));
        assertEquals(Long.valueOf(2), LeaderboardsClient.scores.get("leaderboard_top_kills_in_one_game"));
    }

    @Test
    public void boldsTheBestValuePerColumn() {
        StatsActivity a = stats(false,
                tank(3, 1, 0, 6, 2),   // accuracy 333 per mille
                tank(3, 2, 0, 4, 0),   // accuracy 0
                tank(1, 2, 0, 1000, 333),   // accuracy 333 per mille, shown as 33.3% like the first
                tank(0, 0, 0, 0, 0));  // hidden row
        int[] ids = { R.id.stats_kills, R.id.stats_deaths, R.id.stats_selfInflicted, R.id.stats_shotsFired, R.id.stats_accuracy };
        // One string per column, one character per tank in order; X means bold. The highest value
        // is bolded with ties, e.g. kills 3,3,1,0 gives "XX--". The all-zero self-inflicted column
        // bolds nothing.
        String[] expected = { "XX--", "-XX-", "----", "--X-", "X-X-" };
        LinearLayout table = a.findViewById(R.id.table);
        // Tank rows start at child 1, so child 4 is the fourth tank, which has no activity and is
        // hidden.
        assertEquals(View.GONE, table.getChildAt(4).getVisibility());
        for (int c = 0; c < ids.length; c++) {
            StringBuilder bold = new StringBuilder();
            for (int row = 0; row < 4; row++) {
                Typeface tf = ((TextView) table.getChildAt(row + 1).findViewById(ids[c])).getTypeface();
                bold.append(tf != null && tf.getStyle() == Typeface.BOLD ? 'X' : '-');
            }
            assertEquals("column " + c, expected[c], bold.toString());
        }
    }

    @Test
    public void totalKillsAddUpAcrossGames() {
        signIn();
        // Only the first tank counts toward the totals: 3 kills here and 4 in the next game make
        // 7. The one-game best is 4.
        stats(false, tank(3, 1, 0, 4, 3), tank(1, 1, 0, 2, 1));
        StatsActivity second = stats(false, tank(4, 1, 0, 5, 4), tank(0, 2, 0, 3, 0));
        assertEquals(7, second.getTotalKills());
        assertEquals(Long.valueOf(7), LeaderboardsClient.scores.get("leaderboard_total_kills"));
        assertEquals(Long.valueOf(4), LeaderboardsClient.scores.get("leaderboard_top_kills_in_one_game"));
        assertEquals(Integer.valueOf(7), AchievementsClient.steps.get("achievement_century"));
    }

    @Test
    public void achievementsForStats() {
        signIn();
        // Tied top kills, no deaths, a self-inflicted hit.
        stats(false, tank(2, 0, 1, 5, 2), tank(2, 1, 0, 3, 2));
        assertEquals(set("achievement_victor", "achievement_survivor", "achievement_pilot_error"), AchievementsClient.unlocked);
        assertEquals(map("achievement_century", 2, "achievement_shooter", 5), AchievementsClient.steps);

        // Out-killed, died, nothing fired, nothing self-inflicted: nothing unlocks or increments.
        AchievementsClient.unlocked.clear();
        AchievementsClient.steps.clear();
        // 0 kills against 3, 2 deaths and 0 shots: nothing unlocks, and zero steps are not sent at
        // all.
        stats(false, tank(0, 2, 0, 0, 0), tank(3, 0, 0, 4, 3));
        assertEquals(set(), AchievementsClient.unlocked);
        assertEquals(map(), AchievementsClient.steps);
    }

    static Set<String> set(String... s) {
        return new HashSet<>(java.util.Arrays.asList(s));
    }

    /**
     * Takes key and value pairs in turn, for example map("a", 1, "b", 2).
     */
    static Map<String, Integer> map(Object... kv) {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }
}
