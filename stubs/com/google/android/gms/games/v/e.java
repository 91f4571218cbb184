package com.google.android.gms.games.v;

/** Stand-in for the metadata of a committed snapshot. */
public final class e {
    private final String name;

    public e(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
