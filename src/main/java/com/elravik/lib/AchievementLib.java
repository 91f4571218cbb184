/*
 * Opens the Google Play Games achievements screen, and unlocks or increments achievements, for the
 * last signed-in Google account. It takes part in a LifecycleManager as a listener. The Builder
 * takes a request code from the manager at build time and registers the new instance, so menu
 * callbacks reach it. A configured menu item is enabled only while an achievements client can be
 * obtained, and selecting it opens the screen. Every action looks up the account and client again
 * on each call, and returns after a log line when either is missing.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;

public final class AchievementLib extends BaseLifecycleListener {
    private static final String TAG = "AchievementLib";
    private final Activity activity;
    private final Context context;
    /**
     * Zero, the Builder default, means no menu item; onPrepareOptionsMenu then skips the lookup.
     */
    private final int menuItemId;
    /**
     * Set only in Builder.build from LifecycleManager.nextRequestCode, and used when starting the
     * achievements screen.
     */
    private final int requestCode;

    public static final class Builder {
        private final Activity activity;
        /**
         * Not settable by callers; build overwrites it with the manager's next code before
         * constructing.
         */
        private int requestCode = 0;
        private int menuItemId = 0;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public final Builder setMenuItemId(int menuItemId) {
            this.menuItemId = menuItemId;
            return this;
        }

        /**
         * The order matters: the request code must be taken before the constructor copies it, and
         * the instance is registered only after it is fully built. A null manager throws before
         * anything is registered.
         */
        public final AchievementLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            this.requestCode = lifecycleManager.nextRequestCode();
            AchievementLib achievementLib = new AchievementLib(this);
            lifecycleManager.addListener(achievementLib);
            return achievementLib;
        }
    }

    /**
     * Builds a new one-element array on each call, so a caller that changes it does not affect
     * other callers.
     */
    public static Scope[] getScopes() {
        return new Scope[]{Games.SCOPE_GAMES};
    }

    private AchievementLib(Builder builder) {
        this.activity = builder.activity;
        // The application context is kept for string lookups and account queries; the activity
        // itself is still needed to create Games clients and to start the achievements screen.
        this.context = builder.activity.getApplicationContext();
        this.requestCode = builder.requestCode;
        this.menuItemId = builder.menuItemId;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The superclass result is returned unchanged for other items; the configured item always
        // reports handled, even if showAchievements aborts.
        boolean handled = super.onOptionsItemSelected(menuItem);
        if (menuItem.getItemId() != this.menuItemId) {
            return handled;
        }
        showAchievements();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        // hasClient is true only when an account exists and Games returns a non-null client for
        // it. With no account, the client call is skipped entirely.
        boolean hasClient = (lastSignedInAccount != null ? Games.getAchievementsClient(this.activity, lastSignedInAccount) : null) != null;
        // With no item configured, the menu is left untouched. An id that is missing from this
        // menu is also ignored, not treated as an error.
        if (this.menuItemId != 0) {
            MenuItem item = menu.findItem(this.menuItemId);
            if (item != null) {
                item.setEnabled(hasClient);
            }
        }
        return result;
    }

    public final void showAchievements() {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (lastSignedInAccount == null) {
            LogX.debug(TAG, "show: no account, aborting");
            return;
        }
        AchievementsClient client = Games.getAchievementsClient(this.activity, lastSignedInAccount);
        if (client == null) {
            LogX.debug(TAG, "show: no client, aborting");
        } else {
            // The intent arrives asynchronously, and the screen is started only in the success
            // callback; no failure listener is attached, so a failed task produces nothing here.
            client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public final void onSuccess(Intent intent) {
                    try {
                        // The request code taken at build time lets the activity's result for this
                        // screen be told apart. A device with nothing to handle the intent is
                        // logged as an error instead of crashing.
                        AchievementLib.this.activity.startActivityForResult(intent, AchievementLib.this.requestCode);
                    } catch (ActivityNotFoundException e) {
                        LogX.error(AchievementLib.TAG, e.toString(), e);
                    }
                }
            });
        }
    }

    public final void unlock(int resId) {
        String achievementId = this.context.getString(resId);
        if (achievementId == null) {
            LogX.warn(TAG, "unlock: missing achievement res id '" + resId + "'");
            return;
        }
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (lastSignedInAccount == null) {
            LogX.debug(TAG, "unlock: no account, aborting");
            return;
        }
        AchievementsClient client = Games.getAchievementsClient(this.activity, lastSignedInAccount);
        if (client == null) {
            LogX.debug(TAG, "unlock: no client, aborting");
            return;
        }
        // The lookups above run in a fixed order: resource string, then account, then client. The
        // first one that is missing returns early with its own log line.
        LogX.debug(TAG, "unlock: " + achievementId);
        // Neither exception reaches the caller. A SecurityException is logged only at debug level,
        // while an IllegalStateException is logged as an error.
        try {
            client.unlock(achievementId);
        } catch (SecurityException e) {
            LogX.debug(TAG, e.toString(), e);
        } catch (IllegalStateException e) {
            LogX.error(TAG, e.toString(), e);
        }
    }

    /**
     * Follows the same checks as unlock, in the same order, before adding amount to the
     * achievement.
     */
    public final void increment(int resId, int amount) {
        String achievementId = this.context.getString(resId);
        if (achievementId == null) {
            LogX.warn(TAG, "increment: missing achievement res id '" + resId + "'");
            return;
        }
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (lastSignedInAccount == null) {
            LogX.debug(TAG, "increment: no account, aborting");
            return;
        }
        AchievementsClient client = Games.getAchievementsClient(this.activity, lastSignedInAccount);
        if (client == null) {
            LogX.debug(TAG, "increment: no client, aborting");
            return;
        }
        // amount is passed to the client as given, without any local check of its sign or size.
        LogX.debug(TAG, "increment: " + achievementId + " by " + amount);
        try {
            // The client call is asynchronous; only exceptions thrown while it is being issued are
            // caught below.
            client.increment(achievementId, amount);
        } catch (SecurityException e) {
            LogX.debug(TAG, e.toString(), e);
        } catch (IllegalStateException e) {
            LogX.error(TAG, e.toString(), e);
        }
    }
}
