package com.google.android.gms.auth.api.signin;

/** Stand-in for a signed-in account of the sign-in service. */
public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
