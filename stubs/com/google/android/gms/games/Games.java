package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for the games service, which is not rebuilt here. Its clients keep what they are given
 * in memory, so a caller can read it back.
 */
public final class Games {
    /** The games scope. */
    public static final Scope SCOPE_GAMES = new Scope("games");

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return (account != null) ? new AchievementsClient() : null;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return (account != null) ? new LeaderboardsClient() : null;
    }

    /** The snapshots client of an account. */
    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        return (account != null) ? new SnapshotsClient() : null;
    }
}
