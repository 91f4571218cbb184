package com.google.android.gms.games.snapshot;

/** Stand-in for the metadata of a committed snapshot. */
public final class SnapshotMetadata {
    private final String name;

    public SnapshotMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
