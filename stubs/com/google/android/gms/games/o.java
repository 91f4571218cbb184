package com.google.android.gms.games;

import b.b.a.a.g.h;

import com.google.android.gms.games.v.SnapshotContents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the snapshots client: committed snapshot contents are kept in memory by name, and
 * the names of snapshots opened and not yet closed in {@link #open}.
 */
public final class o {
    public static final Map<String, byte[]> snapshots = new HashMap<>();
    public static final Set<String> open = new HashSet<>();

    o() {
    }

    /** The data of an open, or null when there is no such snapshot. */
    public static final class a_2<T> {
        private final T data;

        a_2(T data) {
            this.data = data;
        }

        public T a() {
            return data;
        }
    }

    /** Opens a snapshot by name, creating an empty one if asked to. */
    public h<a_2<com.google.android.gms.games.v.a_2>> a(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] stored = snapshots.get(name);
        if (stored == null && !createIfNotFound) {
            return h.forResult(new a_2<com.google.android.gms.games.v.a_2>(null));
        }
        open.add(name);
        return h.forResult(new a_2<>(new com.google.android.gms.games.v.a_2(name, new SnapshotContents(stored))));
    }

    /** Stores the snapshot's contents under its name and closes it. */
    public h<com.google.android.gms.games.v.e> a(com.google.android.gms.games.v.a_2 snapshot, com.google.android.gms.games.v.g change) {
        snapshots.put(snapshot.getName(), snapshot.X().Y());
        open.remove(snapshot.getName());
        return h.forResult(new com.google.android.gms.games.v.e(snapshot.getName()));
    }

    /** Closes the snapshot without storing its contents. */
    public h<Void> discardAndClose(com.google.android.gms.games.v.a_2 snapshot) {
        open.remove(snapshot.getName());
        return h.forResult(null);
    }
}
