package com.google.android.gms.games.v;

/** Stand-in for an open snapshot: a name and its contents. */
public final class a_2 {
    private final String name;
    private final SnapshotContents contents;

    public a_2(String name, SnapshotContents contents) {
        this.name = name;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public SnapshotContents X() {
        return contents;
    }
}
