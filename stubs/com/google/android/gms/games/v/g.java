package com.google.android.gms.games.v;

/** Stand-in for a change of snapshot metadata; the stand-in keeps no metadata. */
public final class g {
    private g() {
    }

    /** Builder. */
    public static final class a_2 {
        public g a() {
            return new g();
        }
    }
}
