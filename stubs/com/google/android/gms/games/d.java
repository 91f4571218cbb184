package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for the games service's entry point to saved games; see {@link Games}. */
public final class d {
    private d() {
    }

    /** The snapshots client of an account. */
    public static o a(Context context, GoogleSignInAccount account) {
        return (account != null) ? new o() : null;
    }
}
