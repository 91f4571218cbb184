/*
 * Submits a score to a Play Games leaderboard for the player last signed in on the device, and
 * does nothing when no player is signed in. The Builder registers the instance with a
 * LifecycleManager, but no lifecycle callback is overridden, so submitScore is the only entry
 * point.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Context;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

public final class LeaderboardLib extends BaseLifecycleListener {
    private static final String TAG = "LeaderboardLib";
    private final Activity activity;
    private final Context context;

    public static final class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public final LeaderboardLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            LeaderboardLib leaderboardLib = new LeaderboardLib(this);
            lifecycleManager.addListener(leaderboardLib);
            return leaderboardLib;
        }
    }

    private LeaderboardLib(Builder builder) {
        this.activity = builder.activity;
        // The application context serves the id lookup and the sign-in check; the Games client is
        // still built from the activity.
        this.context = builder.activity.getApplicationContext();
    }

    /**
     * The resource string is the leaderboard id sent to the games service. With no account or
     * client this only logs and returns.
     */
    public final void submitScore(int resId, long score, String scoreTag) {
        String leaderboardId = this.context.getString(resId);
        // Only the cached account is read, so no sign-in starts here; for a player who never
        // signed in, the call does nothing.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (lastSignedInAccount == null) {
            LogX.debug(TAG, "submitScore: no account, aborting");
            return;
        }
        LeaderboardsClient client = Games.getLeaderboardsClient(this.activity, lastSignedInAccount);
        if (client == null) {
            LogX.debug(TAG, "submitScore: no client, aborting");
            return;
        }
        LogX.debug(TAG, "submitScore: " + leaderboardId + " = " + score);
        // The score is sent without waiting for or observing the service's answer.
        client.submitScore(leaderboardId, score, scoreTag);
    }
}
