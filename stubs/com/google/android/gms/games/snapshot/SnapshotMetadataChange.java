package com.google.android.gms.games.snapshot;

/** Stand-in for a change of snapshot metadata; the stand-in keeps no metadata. */
public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
