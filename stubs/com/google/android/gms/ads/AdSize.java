package com.google.android.gms.ads;

/** Stand-in for a banner size; -1 width means the full width, -2 height a size that fits. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
