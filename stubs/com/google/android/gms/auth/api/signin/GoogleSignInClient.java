package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for the sign-in client. */
public final class GoogleSignInClient {
    /** The action of the sign-in screen, which the host answers with a result. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent that starts a sign-in. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        for (int i = 0; i < options.scopes.size(); i++) {
            intent.putExtra("scope" + i, options.scopes.get(i).getScopeUri());
        }
        return intent;
    }

    /** Revokes access, which also signs out. */
    public Task<Void> revokeAccess() {
        // Only signs out; granted scopes stay granted, unlike a real revoke.
        return signOut();
    }

    /** Signs out. */
    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Tasks.forResult(null);
    }
}
