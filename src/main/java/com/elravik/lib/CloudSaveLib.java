/*
 * Backs up byte arrays from registered listeners to Google Play Games saved-game snapshots, one
 * snapshot per key, and restores them. A save runs CompressTask, which gzips and hashes the
 * listener's data off the main thread. finishSave then opens the snapshot, SnapshotWriter writes
 * and commits it, and DigestSaver stores the SHA-1 of the uncompressed data in preferences. A
 * restore opens each key's snapshot and finishRestore gunzips it in the background. The listener
 * then gets the data and whether it matches the stored digest. Both paths need a signed-in account
 * and otherwise stop with a log line.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CloudSaveLib extends BaseLifecycleListener {

    // essentials

    static final String logTag = "CloudSaveLib";

    private Context context;
    /**
     * Listeners by snapshot key. The key set decides which snapshots restoreAll opens, and a key
     * missing here makes saveAsync and finishRestore throw.
     */
    private Map<String, OnCloudSaveListener> listeners;
    /**
     * Marks a restore that should run once a signed-in account exists. It is cleared before
     * restoreAll is called, so the pending restore runs once.
     */
    private boolean restorePending;

    private CloudSaveLib(Builder builder) {
        context = builder.context;
        listeners = Collections.unmodifiableMap(builder.listeners);
    }

    // lifecycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any activity result re-tests for a signed-in account
        // and a snapshots client.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        SnapshotsClient snapshotsClient = null;
        if (account != null) {
            snapshotsClient = Games.getSnapshotsClient(context, account);
        }

        if (restorePending && snapshotsClient != null) {
            restorePending = false;

            // a restore was waiting for sign-in; run it now.
            restoreAll();
        }

    }

    // supplies the data to save and receives restored data
    public interface OnCloudSaveListener {
        /**
         * Called on a background thread by CompressTask, so an implementation must be able to
         * produce its data off the main thread. Returning null or an empty array cancels the save.
         */
        byte[] getData();
        /**
         * Called on the main thread with the uncompressed bytes. digestMatches is true only when
         * their SHA-1 equals the digest this device stored after its last committed save for that
         * key.
         */
        void onRestored(byte[] data, boolean digestMatches);
    }

    /**
     * Returns the lowercase hex SHA-1 of data, 40 characters long. Returns null for null data or
     * when the platform has no SHA-1 implementation.
     */
    static String sha1Hex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(data);
                StringBuilder result = new StringBuilder();
                for (byte b : sha1.digest()) {
                    // Each of the 20 digest bytes becomes two hex digits, and the formatter treats
                    // a negative byte as unsigned, so 0x0A gives "0a" and -1 gives "ff".
                    result.append(String.format("%02x", b));
                }
                return result.toString();
            } catch (NoSuchAlgorithmException e) {
                LogX.warn(logTag, "submit: NoSuchAlgorithmException");
                return null;
            }
        }
    }

    /**
     * Stored under "local_digest." plus the key in a private preferences file named after logTag,
     * and apply() writes it asynchronously. DigestSaver calls this only after a commit succeeds.
     */
    void saveDigest(String key, String digest) {
        String prefsKey = "local_digest." + key;
        context.getSharedPreferences(logTag, Context.MODE_PRIVATE)
                .edit().putString(prefsKey, digest).apply();
    }

    /**
     * False when data is null, when hashing fails, or when no digest was stored for the key,
     * because a null digest never satisfies the comparison.
     */
    public final boolean hasMatchingDigest(String key, byte[] data) {
        String digest = sha1Hex(data);
        String localDigest = loadDigest(key);
        return digest != null && digest.equals(localDigest);
    }

    private String loadDigest(String key) {
        String prefsKey = "local_digest." + key;
        return context.getSharedPreferences(logTag, Context.MODE_PRIVATE)
                .getString(prefsKey, (String) null);
    }

    /**
     * Compresses the listener's data off the main thread, then saves it to the key's snapshot.
     */
    public final void saveAsync(String key) {
        LogX.debug(logTag, "saveAsync: '" + key + "'");
        // The listener check throws before anything is queued, so an unregistered key never
        // reaches the background thread.
        CompressTask task = new CompressTask();
        task.lib = this;
        task.key = key;
        task.listener = listeners.get(key);
        if (task.listener == null) {
            throw new IllegalArgumentException("saveAsync: no listener for '" + key + "'");
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void restoreAll() {
        LogX.debug(logTag, "restoreAllAsync");
        // Keys come from a TreeMap, so restores start in sorted key order, though their callbacks
        // may complete in any order.
        for (String key : listeners.keySet()) {
            restoreAsync(key);
        }
    }

    public final void restoreAsync(final String key) {
        LogX.debug(logTag, "restoreAsync: '" + key + "'");

        // Without a last signed-in account the restore is skipped with a log line, and no sign-in
        // is started from here.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            LogX.info(logTag, "restoreAsync: no account, aborting");
            return;
        }

        final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(context, account);
        if (snapshotsClient == null) {
            LogX.info(logTag, "restoreAsync: no snapshots client, aborting");
            return;
        }

        // false means a missing snapshot is not created on restore. The last argument is the
        // conflict policy and has the same value finishSave passes.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> snapshotTask =
                snapshotsClient.open(key, false, 3);

        snapshotTask.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotResult) {
                Snapshot snapshot = snapshotResult.getData();
                finishRestore(key, snapshot, snapshotsClient);
            }
        });

        snapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                LogX.info(logTag, "restoreAsync.snapshotsClient.open.onFailure: " + exception.toString() + ", aborting");
            }
        });

    }

    /**
     * Called on the main thread from the open callback. It reads and gunzips the snapshot in a
     * background AsyncTask, then discards and closes the snapshot and hands the data to the
     * listener.
     */
    private void finishRestore(final String key, final Snapshot snapshot, final SnapshotsClient snapshotsClient) {

        final OnCloudSaveListener listener = listeners.get(key);
        if (listener == null) {
            throw new IllegalArgumentException(
                    "finishRestoreAsync: no listener for '" + key + "'");
        }

        // A null snapshot, as from a conflict result, is logged, and nothing else runs, including
        // discardAndClose.
        if (snapshot == null) {
            LogX.info(logTag, "finishRestoreAsync: no snapshot, aborting");
            return;
        }

        new AsyncTask<Void, Void, byte[]>() {

            boolean matches;

            @Override
            protected byte[] doInBackground(Void... voids) {
                try {
                    // A missing or empty byte array counts as nothing saved yet and yields null,
                    // so the listener is not called.
                    byte[] dataCompressed = snapshot.getSnapshotContents().readFully();
                    if (dataCompressed == null || dataCompressed.length == 0) {
                        LogX.info(logTag, "finishRestoreAsync: empty snapshot, aborting");
                        return null;
                    } else {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        ByteArrayInputStream compressed =
                                new ByteArrayInputStream(dataCompressed);
                        GZIPInputStream decompressed = new GZIPInputStream(compressed);
                        byte[] buffer = new byte[1024];
                        int readSize;
                        // read returns -1 at the end of the gzip stream, and each chunk of up to
                        // 1024 bytes is appended. A 2500-byte payload therefore takes three reads
                        // that return data before the end.
                        while ((readSize = decompressed.read(buffer)) >= 0) {
                            data.write(buffer, 0, readSize);
                        }
                        decompressed.close();
                        byte[] dataUncompressed = data.toByteArray();
                        LogX.debug(logTag, "finishRestoreAsync: " + dataCompressed.length +
                                " compressed bytes expanded to " + dataUncompressed.length);
                        matches = hasMatchingDigest(key, dataUncompressed);
                        return dataUncompressed;
                    }
                } catch (IOException e) {
                    LogX.info(logTag, "finishRestoreAsync: " + e.toString() + ", aborting");
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] dataUncompressed) {
                super.onPostExecute(dataUncompressed);
                // The snapshot was only read, so it is closed without a commit.
                snapshotsClient.discardAndClose(snapshot);
                // discardAndClose above runs even when reading or decompression failed. The
                // listener is called only with real data, and matches stays false unless the
                // digest comparison ran.
                if (!isCancelled() && dataUncompressed != null) {
                    LogX.info(logTag, "finishRestoreAsync: success");
                    listener.onRestored(dataUncompressed, matches);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread from CompressTask.onPostExecute with the gzipped bytes and the
     * SHA-1 of the uncompressed data. It opens the snapshot and passes the result to
     * SnapshotWriter.
     */
    final void finishSave(final String key, final byte[] localDataCompressed, final String localDigest) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            LogX.info(logTag, "finishSaveAsync: no account, aborting");
            return;
        }

        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(context, account);
        if (snapshotsClient == null) {
            LogX.info(logTag, "finishSaveAsync: no snapshots client, aborting");
            return;
        }

        // true creates the snapshot when the key has none yet, so a first save works.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> snapshotTask =
                snapshotsClient.open(key, true, 3);

        snapshotTask.addOnSuccessListener(new SnapshotWriter(this, localDataCompressed, snapshotsClient, key, localDigest));

        snapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                LogX.info(logTag, "finishSaveAsync.snapshotsClient.open.onFailure: " + exception.toString() + ", aborting");
            }
        });

    }

    /**
     * A static nested class, so the task holds no implicit reference to the library. saveAsync
     * sets its inputs before execution, and doInBackground fills digest for onPostExecute.
     */
    private static class CompressTask extends AsyncTask<Void, Void, byte[]> {

        // in
        CloudSaveLib lib;
        String key;
        CloudSaveLib.OnCloudSaveListener listener;
        // out
        String digest;

        @Override
        protected byte[] doInBackground(Void... voids) {
            byte[] dataUncompressed = listener.getData();
            if (dataUncompressed == null || dataUncompressed.length == 0) {
                LogX.debug(CloudSaveLib.logTag, "saveAsync: no data, aborting");
                return null;
            } else {
                digest = CloudSaveLib.sha1Hex(dataUncompressed);
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    GZIPOutputStream compressed = new GZIPOutputStream(data);
                    compressed.write(dataUncompressed);
                    // close() finishes the gzip stream and writes its trailer, so toByteArray must
                    // come after it or the archive would be cut short.
                    compressed.close();
                    byte[] dataCompressed = data.toByteArray();
                    LogX.debug(CloudSaveLib.logTag, "saveAsync: " + dataUncompressed.length +
                            " bytes, " + dataCompressed.length + " compressed");
                    return dataCompressed;
                } catch (IOException e) {
                    LogX.debug(CloudSaveLib.logTag, "saveAsync: " + e.toString() + ", aborting");
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(byte[] dataCompressed) {
            super.onPostExecute(dataCompressed);
            // Runs on the main thread. A null result, from empty data or an IOException, ends the
            // save here.
            if (!isCancelled() && dataCompressed != null) {
                lib.finishSave(key, dataCompressed, digest);
            }
        }

    }

    /**
     * Success listener for the write-mode open. It writes the compressed bytes, commits with an
     * empty metadata change, and chains DigestSaver so the local digest changes only after the
     * cloud commit succeeds.
     */
    private static class SnapshotWriter implements OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>> {
        final CloudSaveLib lib;
        final String key;
        final byte[] bytes;
        final SnapshotsClient client;
        final String digest;

        SnapshotWriter(final CloudSaveLib lib, final byte[] bytes, final SnapshotsClient client, final String key, final String digest) {
            this.lib = lib;
            this.bytes = bytes;
            this.client = client;
            this.key = key;
            this.digest = digest;
        }

        @Override
        public void onSuccess(final SnapshotsClient.DataOrConflict<Snapshot> result) {
            final Snapshot snapshot = result.getData();

            // A conflict result carries no data, so the save is dropped and the stored digest
            // keeps its old value.
            if (snapshot == null) {
                LogX.debug(CloudSaveLib.logTag, "finishSaveAsync.open.onSuccess: no snapshot, aborting");
                return;
            }

            snapshot.getSnapshotContents().writeBytes(this.bytes);
            final SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
            // Only success is handled. If the commit fails, DigestSaver never runs and the stored
            // digest keeps its previous value.
            this.client.commitAndClose(snapshot, metadataChange).addOnSuccessListener(new DigestSaver(this));
        }
    }

    private static class DigestSaver implements OnSuccessListener<SnapshotMetadata> {
        final SnapshotWriter writer;

        DigestSaver(final SnapshotWriter writer) {
            this.writer = writer;
        }

        @Override
        public void onSuccess(final SnapshotMetadata snapshotMetadata) {
            LogX.debug(CloudSaveLib.logTag, "finishSaveAsync.commitAndClose: success");
            this.writer.lib.saveDigest(this.writer.key, this.writer.digest);
        }
    }

    private static class Analytics {

    }

    public static final class Builder {

        private final Context context;
        private final Map<String, OnCloudSaveListener> listeners = new TreeMap<>();

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            // Only the application context is kept, so the library holds no reference to the
            // activity after build.
            context = activity.getApplicationContext();
        }

        /** Backs a cloud key with the listener's data. */
        public final Builder addListener(String key, OnCloudSaveListener listener) {
            if (key == null || listener == null) {
                throw new IllegalArgumentException();
            }
            // Each key backs one snapshot, so a second listener for the same key is refused.
            if (listeners.containsKey(key)) {
                throw new IllegalStateException("already registered");
            }
            listeners.put(key, listener);
            return this;
        }

        public final CloudSaveLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            // Registers the new instance as a lifecycle listener, through which onActivityResult
            // reaches it.
            CloudSaveLib lib = new CloudSaveLib(this);
            lifecycleManager.addListener(lib);
            return lib;
        }
    }

}
