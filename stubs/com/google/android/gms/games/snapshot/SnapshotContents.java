package com.google.android.gms.games.snapshot;

/** Stand-in for the contents of an open snapshot. */
public final class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = (bytes != null) ? bytes.clone() : new byte[0];
    }

    /** Reads all the contents. */
    public byte[] readFully() {
        return bytes.clone();
    }

    /** Replaces the contents. */
    public boolean writeBytes(byte[] content) {
        // True even after close, unlike the real one.
        bytes = content.clone();
        return true;
    }
}
