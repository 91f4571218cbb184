package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the sign-in options: the scopes asked for. */
public final class GoogleSignInOptions {
    public final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        this.scopes = Collections.unmodifiableList(scopes);
    }

    /** Builder. */
    public static final class a_2 {
        private final List<Scope> scopes = new ArrayList<>();

        /** Asks for a scope. */
        public a_2 a(Scope scope) {
            scopes.add(scope);
            return this;
        }

        /** Builds the options. */
        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(new ArrayList<>(scopes));
        }
    }
}
