/*
 * Shows the end-of-game table from a packed TankStats bundle. Each entry fills one row, and the
 * screen closes at once if no row has activity. Nonzero leaders in each column are bolded. Entry 0
 * is treated as the player: its kills are added to a running total and it drives the leaderboard
 * and achievement updates. The Done button and back both go through closeStats, which asks for an
 * interstitial ad before finishing.
 */
package com.elravik.tanksector4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravik.lib.AdLib;
import com.elravik.lib.LogX;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class StatsActivity extends BaseActivity implements View.OnClickListener, AdLib.InterstitialAdListener {
    private static final String TAG = StatsActivity.class.getSimpleName();

    @SuppressWarnings("SameParameterValue")
    public static void start(Activity activity, int requestCode, Bundle stats, boolean multiplayer, boolean playFriends) {
        // onCreate unpacks the bundle without a check, so a null bundle is rejected here at
        // launch.
        if (stats == null) {
            throw new IllegalArgumentException();
        }
        Intent intent = new Intent(activity, StatsActivity.class);
        intent.putExtra("activity_stats", stats);
        intent.putExtra("multiplayer", multiplayer);
        intent.putExtra("play_friends", playFriends);
        activity.startActivityForResult(intent, requestCode);
    }

    private void closeStats() {
        // The interstitial request is made before finish(), while this activity is still available
        // to pass in.
        ads.maybeFetchInterstitialAd(this);
        finish();
    }

    @Override
    public void onInterstitialLoaded() {
        LogX.log(TAG, "onAdShown");
    }

    @Override
    public void onAdClosed() {
        LogX.log(TAG, "onAdClosed");
    }

    @Override
    public void onBackPressed() {
        LogX.log(TAG, "onBackPressed");
        closeStats();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonDone:
            closeStats();
            break;

        default:
            throw new IllegalArgumentException("view "+view.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogX.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        setupContentView();

        Bundle bundle = getIntent().getBundleExtra("activity_stats");
        boolean multiplayer = getIntent().getBooleanExtra("multiplayer", false);
        boolean playFriends = getIntent().getBooleanExtra("play_friends", false);
        List<TankStats> stats = TankStats.unpackAll(bundle);

        LinearLayout table = (LinearLayout)findViewById(R.id.table);
        boolean show = false;
        for (int i = 0; i < stats.size(); i++) {
            LogX.log(TAG, "onCreate: stats[" + i + "] = " + stats.get(i).toString());
            // The non-short-circuit | makes bindRow run for every entry, even after one has
            // returned true, so every row is either filled or hidden.
            show = stats.get(i).bindRow(table, i) | show;
        }

        if (!show) {
            LogX.log(TAG, "onCreate: no activity_stats filled, exiting");
            finish();
            return;
        }

        // Bold the best value in each column
        int[] ids = new int[]{ R.id.stats_kills, R.id.stats_deaths, R.id.stats_selfInflicted, R.id.stats_shotsFired, R.id.stats_accuracy };
        NumberFormat nf = NumberFormat.getInstance();
        for (int idIndex = 0; idIndex < ids.length; idIndex++) {
            List<TextView> list = new ArrayList<TextView>();
            // max starts at 0, but the isEmpty check makes the first nonzero value the leader.
            // Zero values are never bolded, so a column that is all zeros has nothing bold.
            int max = 0;
            int id = ids[idIndex];
            for (int i = 0; i < stats.size(); i++) {
                // The offset of 1 skips the header row, matching bindRow.
                TextView textView = (TextView)((LinearLayout)table.getChildAt(i+1)).findViewById(id);
                int statsValue;
                if (id == R.id.stats_accuracy) {
                    TankStats entry = stats.get(i);
                    // Computed from raw counts in per-mille rather than parsing the "%.1f%%" text.
                    // For example, 3 hits and 9 fired give 3*1000/9 = 333. max(1, ...) avoids
                    // division by zero.
                    statsValue = entry.shotsHit * 1000 / Math.max(1, entry.shotsFired);
                    LogX.log(TAG, "accuracy["+i+"] = " + statsValue);
                }
                else {
                    try {
                        // Parsed with the same locale formatter that bindRow used, so grouped text
                        // such as "1,234" in an English locale reads back as 1234.
                        statsValue = nf.parse(textView.getText().toString()).intValue();
                    } catch (ParseException e) {
                        statsValue = 0;
                        LogX.logException(TAG, e.toString(), e);
                    }
                }
                if (statsValue != 0) {
                    // For example, kills of 3, 5, 5, 0: 3 becomes the leader, the first 5 replaces
                    // it, the second 5 ties and is added, and 0 is skipped, so two cells are
                    // bolded.
                    if (list.isEmpty() || statsValue > max) {
                        list.clear();
                        max = statsValue;
                        list.add(textView);
                    }
                    else if (statsValue == max) {
                        list.add(textView);
                    }
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setTypeface(null, Typeface.BOLD);
            }
        }

        // Entry 0 is sure to exist here, since show was true only if at least one entry was
        // present.
        setTotalKills(getTotalKills() + stats.get(0).kills);

        findViewById(R.id.buttonDone).setOnClickListener(this);

        LogX.log(TAG, "onCreate: updating gpg services");
        reportLeaderboards(stats.get(0), playFriends);
        unlockAchievements(stats, multiplayer);
    }

    private void reportLeaderboards(TankStats playersStats, boolean playFriends) {
        // The single-game leaderboard is updated only when not playing with friends. The
        // total-kills board is updated every time.
        if (!playFriends) {
            leaderboards.submitScore(R.string.leaderboard_top_kills_in_one_game, playersStats.kills, null);
        }
        leaderboards.submitScore(R.string.leaderboard_total_kills, getTotalKills(), null);
    }

    private void unlockAchievements(List<TankStats> stats, boolean multiplayer) {
        TankStats playerStats = stats.get(0);

        if (playerStats.kills > 0) {
            achievements.increment(R.string.achievement_century, playerStats.kills);
        }
        if (playerStats.selfInflicted > 0) {
            achievements.unlock(R.string.achievement_pilot_error);
        }

        // The player counts as top killer unless some other entry has strictly more kills, so ties
        // count, and so does a list with only entry 0.
        boolean topKiller = true;
        for (int i = 1; i < stats.size(); i++) {
            if (stats.get(i).kills > playerStats.kills) {
                topKiller = false;
                break;
            }
        }
        if (topKiller) {
            achievements.unlock(R.string.achievement_victor);
        }
        if (playerStats.deaths == 0) {
            achievements.unlock(R.string.achievement_survivor);
        }
        if (multiplayer) {
            achievements.increment(R.string.achievement_online, 1);
        }
        if (playerStats.shotsFired > 0) {
            achievements.increment(R.string.achievement_shooter, playerStats.shotsFired);
        }
    }
}
