package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the sign-in service, which is not rebuilt here. There is no account until a sign-in
 * result arrives.
 */
public final class GoogleSignIn {
    /** The status of a sign-in that was cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount account = null;

    private GoogleSignIn() {
    }

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held only in memory, so it is null again after a restart, unlike the real service.
        return account;
    }

    /** A client for the given options. */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Reads the account from a sign-in result. The result's "email" extra names the account; no
     * result is a cancelled sign-in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        // Any non-null intent counts as a sign-in here, even one without an email extra, unlike
        // the real call.
        account = new GoogleSignInAccount(data.getStringExtra("email"));
        return Tasks.forResult(account);
    }
}
