package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the snapshots client: committed snapshot contents are kept in memory by name, and
 * the names of snapshots opened and not yet closed in {@link #open}.
 */
public final class SnapshotsClient {
    public static final Map<String, byte[]> snapshots = new HashMap<>();
    public static final Set<String> open = new HashSet<>();

    SnapshotsClient() {
    }

    /** The data of an open, or null when there is no such snapshot. */
    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /** Opens a snapshot by name, creating an empty one if asked to. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        // The conflict policy is ignored and no conflict is ever reported, unlike the real client.
        byte[] stored = snapshots.get(name);
        if (stored == null && !createIfNotFound) {
            return Tasks.forResult(new DataOrConflict<Snapshot>(null));
        }
        open.add(name);
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, new SnapshotContents(stored))));
    }

    /** Stores the snapshot's contents under its name and closes it. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        // The metadata change is ignored, while the real client saves its description and image.
        snapshots.put(snapshot.getName(), snapshot.getSnapshotContents().readFully());
        open.remove(snapshot.getName());
        return Tasks.forResult(new SnapshotMetadata(snapshot.getName()));
    }

    /** Closes the snapshot without storing its contents. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        open.remove(snapshot.getName());
        return Tasks.forResult(null);
    }
}
