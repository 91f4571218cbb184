package com.google.android.gms.common.api;

/** Stand-in for an access scope of the sign-in service: a URI. */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String p0() {
        return uri;
    }
}
