package com.google.android.gms.games;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the leaderboards client: the best score per leaderboard is kept in memory. */
public final class LeaderboardsClient {
    public static final Map<String, Long> scores = new HashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score, String scoreTag) {
        Long best = scores.get(leaderboardId);
        // Higher always wins; real leaderboards may rank lower better.
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }
}
