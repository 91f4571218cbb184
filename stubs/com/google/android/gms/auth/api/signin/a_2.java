package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import b.b.a.a.g.h;

import com.google.android.gms.common.api.b_2;

/**
 * Stand-in for the sign-in service, which is not rebuilt here. There is no account until a sign-in
 * result arrives; {@link GoogleSignIn} reads the same account.
 */
public final class a_2 {
    /** The status of a sign-in that was cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount account = null;

    private a_2() {
    }

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount a(Context context) {
        return account;
    }

    /** A client for the given options. */
    public static c_2 a(Activity activity, GoogleSignInOptions options) {
        return new c_2(options);
    }

    /**
     * Reads the account from a sign-in result. The result's "email" extra names the account; no
     * result is a cancelled sign-in.
     */
    public static h<GoogleSignInAccount> a(Intent data) {
        if (data == null) {
            return h.forException(new b_2(SIGN_IN_CANCELLED));
        }
        account = new GoogleSignInAccount(data.getStringExtra("email"));
        return h.forResult(account);
    }
}
