package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad service's start-up call: there is nothing to start. */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Does nothing here; the real call starts the ads SDK.
     */
    public static void initialize(Context context) {
    }
}
