package com.google.android.gms.auth.api.signin;

import android.content.Context;

/** Stand-in for the sign-in service's account lookup; it shares {@link a_2}'s account. */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return a_2.a(context);
    }
}
