/*
 * Builds a share intent carrying a title and message from string resources and opens the platform
 * chooser for it, either through invite directly or when the options item with the configured id
 * is selected. The Builder collects the resource ids, and build registers the new instance with a
 * LifecycleManager, which is what routes menu selections to onOptionsItemSelected. Before starting
 * the chooser, invite checks that some activity can take the intent, and shows the error toast
 * instead when none can.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

/**
 * Sends an invitation to the app, a title and a message, through the platform's share chooser when
 * its menu item is selected. When nothing can take the invitation, the error message is shown.
 */
public final class AppInviteLib extends BaseLifecycleListener {
    private static final String TAG = "AppInviteLib";
    private final Activity activity;
    private final int titleResId;
    private final int messageResId;
    private final int errorMessageResId;
    private final int menuItemId;

    /**
     * Every id stays 0 until its setter is called; setInvitation must run before invite, because
     * the title and message are looked up with getString.
     */
    public static final class Builder {
        private final Activity activity;
        private int titleResId = 0;
        private int messageResId = 0;
        private int errorMessageResId = 0;
        private int menuItemId = 0;

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            this.activity = activity;
        }

        public final Builder setInvitation(int titleResId, int messageResId) {
            this.titleResId = titleResId;
            this.messageResId = messageResId;
            return this;
        }

        public final Builder setErrorMessage(int errorMessageResId) {
            this.errorMessageResId = errorMessageResId;
            return this;
        }

        public final Builder setMenuItem(int menuItemId) {
            this.menuItemId = menuItemId;
            return this;
        }

        /**
         * The caller never adds the listener itself; calling build twice gives two registered
         * instances that both react to the same menu item.
         */
        public final AppInviteLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            AppInviteLib appInviteLib = new AppInviteLib(this);
            lifecycleManager.addListener(appInviteLib);
            return appInviteLib;
        }
    }

    private AppInviteLib(Builder builder) {
        this.activity = builder.activity;
        this.titleResId = builder.titleResId;
        this.messageResId = builder.messageResId;
        this.errorMessageResId = builder.errorMessageResId;
        this.menuItemId = builder.menuItemId;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = super.onOptionsItemSelected(menuItem);
        // Items with other ids fall through with whatever the base class answered, which is false,
        // so other listeners can still claim them.
        if (menuItem.getItemId() != this.menuItemId) {
            return handled;
        }
        invite();
        return true;
    }

    /**
     * Returns true if the chooser was started.
     */
    public final boolean invite() {
        String title = this.activity.getString(this.titleResId);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, this.activity.getString(this.messageResId));
        // resolveActivity returns null when no installed activity accepts a plain-text send, so
        // that case gets the toast and a false result before any chooser is started.
        if (intent.resolveActivity(this.activity.getPackageManager()) == null) {
            LogX.warn(TAG, "invite: no resolve candidate, aborting");
            Toast.makeText(this.activity, this.errorMessageResId, Toast.LENGTH_LONG).show();
            return false;
        }
        LogX.debug(TAG, "invite: " + title);
        // The chooser is titled with the same string as the subject, and true means only that the
        // chooser was started, not that the user picked a target.
        this.activity.startActivity(Intent.createChooser(intent, title));
        return true;
    }
}
