package com.google.android.gms.games.snapshot;

/** Stand-in for an open snapshot: a name and its contents. */
public final class Snapshot {
    private final String name;
    private final SnapshotContents contents;

    public Snapshot(String name, SnapshotContents contents) {
        this.name = name;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
