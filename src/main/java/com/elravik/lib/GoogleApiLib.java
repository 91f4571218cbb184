/*
 * Manages Google sign-in for one activity and remembers in preferences whether to sign in
 * automatically. onStart launches the sign-in screen when no account is signed in and auto-connect
 * is on. onActivityResult reads the outcome for this library's request code: it turns auto-connect
 * off after a cancel or failure and runs the signed-in callbacks after a success. When their ids
 * are set, menu items are shown or hidden by sign-in state and start sign-in or sign-out.
 */
package com.elravik.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiLib extends BaseLifecycleListener {

    private static final String logTag = "GoogleApiLib";

    private final Activity activity;
    private final Context appContext;
    private final int requestCode;
    private final boolean revokeOnSignOut;
    private final int signInMenuItemId;
    private final int signOutMenuItemId;
    private final GoogleSignInClient signInClient;
    /**
     * Run in order on each successful sign-in result, not when onStart finds an account already
     * signed in.
     */
    private final List<Runnable> onSignedInCallbacks;

    private GoogleApiLib(Builder builder) {

        activity = builder.activity;
        appContext = builder.activity.getApplicationContext();
        requestCode = builder.requestCode;
        revokeOnSignOut = builder.revokeOnSignOut;
        signInMenuItemId = builder.signInMenuItemId;
        signOutMenuItemId = builder.signOutMenuItemId;
        signInClient = GoogleSignIn.getClient(builder.activity, builder.optionsBuilder.build());
        onSignedInCallbacks = builder.onSignedInCallbacks;

        // Construction fails with IllegalStateException when the app lacks the INTERNET
        // permission.
        int result = appContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (result != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("missing permission");
        }
    }

    /**
     * Defaults to true, so the first onStart with no account opens the sign-in screen.
     */
    private static boolean isAutoConnectEnabled(Context context) {
        return context.getSharedPreferences(logTag, Context.MODE_PRIVATE)
                .getBoolean("auto_connect", true);
    }

    private static void setAutoConnect(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        // Writes only when the value changes, so repeated calls with the same value leave the file
        // untouched.
        boolean oldValue = prefs.getBoolean("auto_connect", true);
        if (oldValue != value) {
            prefs.edit().putBoolean("auto_connect", value).apply();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // only handle the result of our own sign-in request
        if (requestCode == this.requestCode) {
            // A cancel and any other non-OK code both turn auto-connect off, so onStart stops
            // reopening the sign-in screen until the user signs in from the menu.
            if (resultCode == Activity.RESULT_CANCELED) {
                LogX.debug(logTag, "onActivityResult: canceled");
                setAutoConnect(appContext, false);
            } else if (resultCode != Activity.RESULT_OK) {
                LogX.debug(logTag, "onActivityResult: not OK");
                setAutoConnect(appContext, false);
            } else {
                LogX.debug(logTag, "onActivityResult: ok");
                // The account is read from the result intent itself, not from the last signed-in
                // account.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException for a failed sign-in, which is handled below.
                    // The callbacks run only for a non-null account.
                    if (task.getResult(ApiException.class) != null) {
                        LogX.debug(logTag, "onActivityResult: success");
                        setAutoConnect(appContext, true);
                        for (Runnable onSignedIn : onSignedInCallbacks) {
                            onSignedIn.run();
                        }
                    }
                } catch (ApiException apiException) {
                    LogX.debug(logTag, "onActivityResult: " + apiException.toString() +
                            " code=" + apiException.getStatusCode());
                    setAutoConnect(appContext, false);
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Example: a first launch with no account gives connected=false and autoConnect=true, so
        // signIn runs. If the user cancels, autoConnect becomes false and later starts do nothing.
        boolean connected = GoogleSignIn.getLastSignedInAccount(appContext) != null;
        boolean enabled = isAutoConnectEnabled(appContext);
        LogX.debug(logTag, "onStart: connected=" + connected + " autoConnect=" + enabled);

        if (!connected && enabled) {
            signIn();
        }

    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean connected = GoogleSignIn.getLastSignedInAccount(appContext) != null;
        LogX.debug(logTag, "onPrepareOptionsMenu: connected=" + connected);
        boolean result = super.onCreateOptionsMenu(menu);

        // An id of 0 means the item was not configured and is skipped, and setMenuItemIds rejects
        // 0.
        if (signInMenuItemId != 0) {
            MenuItem signInItem = menu.findItem(signInMenuItemId);
            if (signInItem != null) {
                // Sign-in is visible only while signed out, and sign-out only while signed in.
                signInItem.setVisible(!connected);
            } else {
                LogX.warn(logTag, "onPrepareOptionsMenu: missing sign in");
            }
        }
        if (signOutMenuItemId != 0) {
            MenuItem signOutItem = menu.findItem(signOutMenuItemId);
            if (signOutItem != null) {
                signOutItem.setVisible(connected);
            } else {
                LogX.warn(logTag, "onPrepareOptionsMenu: missing sign out");
            }
        }

        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is kept unless the item is one of these two, in which case the
        // event is reported as handled.
        boolean result = super.onOptionsItemSelected(item);
        if (item.getItemId() == signInMenuItemId) {
            LogX.debug(logTag, "onOptionsItemSelected: sign in");
            signIn();
            result = true;
        } else if (item.getItemId() == signOutMenuItemId) {
            LogX.debug(logTag, "onOptionsItemSelected: sign out");
            signOut();
            result = true;
        }
        return result;
    }

    public final void signIn() {
        LogX.debug(logTag, "beginUserInitiatedSignIn");
        // Auto-connect is turned on before launching, so a user-started sign-in re-enables
        // automatic sign-in, and a cancel turns it off again.
        setAutoConnect(appContext, true);
        Intent intent = signInClient.getSignInIntent();
        // The result arrives in onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public final void signOut() {
        LogX.debug(logTag, "beginUserInitiatedSignOut");
        // Auto-connect is turned off first so the next onStart does not sign the user straight
        // back in.
        setAutoConnect(appContext, false);
        if (revokeOnSignOut) {
            signInClient.revokeAccess()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            LogX.debug(logTag, "beginUserInitiatedSignOut: revoke complete");

                            signInClient.signOut()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            LogX.debug(logTag, "beginUserInitiatedSignOut: sign out successful");
                                        }
                                    });

                        }
                    });
        } else {
            signInClient.signOut()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            LogX.debug(logTag, "beginUserInitiatedSignOut: sign out successful");
                        }
                    });
        }
    }

    public static final class Builder {

        private final Activity activity;
        private final GoogleSignInOptions.Builder optionsBuilder;

        /**
         * Set only in build, from the lifecycle manager, so each library uses the code the manager
         * hands out.
         */
        private int requestCode;
        private int signInMenuItemId = 0;
        private int signOutMenuItemId = 0;
        private boolean revokeOnSignOut = false;
        private List<Runnable> onSignedInCallbacks = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
            optionsBuilder = new GoogleSignInOptions.Builder();
        }

        /**
         * Each scope is added to the sign-in options used when the constructor creates the client.
         */
        public final Builder addScope(Scope scope) {
            LogX.debug(logTag, "addScope: '" + scope.getScopeUri() + "'");
            optionsBuilder.requestScopes(scope);
            return this;
        }

        /**
         * A null array and null entries are skipped.
         */
        public final Builder addScopes(Scope[] scopes) {
            if (scopes != null) {
                for (Scope scope : scopes) {
                    if (scope != null) {
                        addScope(scope);
                    }
                }
            }
            return this;
        }

        public final Builder setMenuItemIds(int signInItem, int signOutItem) {
            if (signInItem == 0) throw new IllegalArgumentException();
            if (signOutItem == 0) throw new IllegalArgumentException();
            this.signInMenuItemId = signInItem;
            this.signOutMenuItemId = signOutItem;
            return this;
        }

        public final Builder addOnSignedInCallback(Runnable onSignedIn) {
            onSignedInCallbacks.add(onSignedIn);
            return this;
        }

        public final GoogleApiLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            // The request code must be taken before construction, because the constructor copies
            // it into a final field.
            this.requestCode = lifecycleManager.nextRequestCode();
            GoogleApiLib lib = new GoogleApiLib(this);
            lifecycleManager.addListener(lib);
            return lib;
        }

    }
}
