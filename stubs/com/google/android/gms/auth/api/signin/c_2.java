package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import b.b.a.a.g.h;

/** Stand-in for the sign-in client. */
public final class c_2 {
    /** The action of the sign-in screen, which the host answers with a result. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    c_2(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent that starts a sign-in. */
    public Intent i() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        for (int i = 0; i < options.scopes.size(); i++) {
            intent.putExtra("scope" + i, options.scopes.get(i).p0());
        }
        return intent;
    }

    /** Revokes access, which also signs out. */
    public h<Void> j() {
        return k();
    }

    /** Signs out. */
    public h<Void> k() {
        a_2.account = null;
        return h.forResult(null);
    }
}
