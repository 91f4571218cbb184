/*
 * Exercises CloudSaveLib against the SnapshotsClient maps, where snapshots holds stored bytes by
 * name and open holds snapshots not yet closed. Setup clears both, runs AsyncTask work inline and
 * registers one listener for "slot1" that supplies DATA and records every restore. Teardown signs
 * out, so no account carries into the next test. A test signs in by passing an intent to
 * GoogleSignIn.getSignedInAccountFromIntent.
 */
package com.elravik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.SnapshotsClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveLibTest {
    /**
     * BaseLifecycleActivity is abstract, so Robolectric needs this empty concrete subclass to
     * build an activity that owns a LifecycleManager.
     */
    public static class Screen extends BaseLifecycleActivity {
    }

    private static final byte[] DATA = "level=7;score=1234".getBytes(StandardCharsets.UTF_8);

    private Screen activity;
    private CloudSaveLib lib;
    private final List<byte[]> restored = new ArrayList<>();
    private final List<Boolean> matches = new ArrayList<>();

    @Before
    public void setUp() {
        SnapshotsClient.snapshots.clear();
        SnapshotsClient.open.clear();
        // AsyncTask background work runs inline; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Screen.class).setup().get();
        lib = new CloudSaveLib.Builder(activity).addListener("slot1", new CloudSaveLib.OnCloudSaveListener() {
            @Override
            public byte[] getData() {
                return DATA;
            }

            @Override
            public void onRestored(byte[] data, boolean digestMatches) {
                restored.add(data);
                matches.add(digestMatches);
            }
        }).build(activity.getLifecycleHelper());
    }

    @After
    public void tearDown() {
        GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder().build()).signOut();
        SnapshotsClient.snapshots.clear();
    }

    private static void idle() {
        // Runs the queued main-looper tasks, which is where onPostExecute and the listener
        // callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the gzip trailer before the bytes are
        // read out.
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void saveThenRestoreMatchesUntilCloudCopyChanges() throws Exception {
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", "player@example.com"));
        lib.saveAsync("slot1");
        idle();
        assertTrue(SnapshotsClient.snapshots.containsKey("slot1"));

        lib.restoreAll();
        idle();
        assertEquals(1, restored.size());
        assertArrayEquals(DATA, restored.get(0));
        // The restored copy equals what was saved, so digestMatches is expected to be true.
        assertTrue(matches.get(0));

        byte[] other = "level=1;score=0".getBytes(StandardCharsets.UTF_8);
        // The cloud copy is replaced with a different valid gzip stream; it still restores
        // decompressed, but no longer matches.
        SnapshotsClient.snapshots.put("slot1", gzip(other));
        lib.restoreAll();
        idle();
        assertEquals(2, restored.size());
        assertArrayEquals(other, restored.get(1));
        assertFalse(matches.get(1));
    }

    @Test
    public void restoreClosesTheSnapshotWhetherItDecodesOrNot() throws Exception {
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", "player@example.com"));
        SnapshotsClient.snapshots.put("slot1", gzip(DATA));
        lib.restoreAll();
        idle();
        assertEquals(1, restored.size());
        assertTrue(SnapshotsClient.open.isEmpty());

        // Three bytes that are not gzip: no restore is reported, but the snapshot must still be
        // closed.
        SnapshotsClient.snapshots.put("slot1", new byte[] {1, 2, 3});
        lib.restoreAll();
        idle();
        assertEquals(1, restored.size());
        assertTrue(SnapshotsClient.open.isEmpty());
    }

    @Test
    public void withoutAccountNothingIsSavedOrRestored() throws Exception {
        // No account is signed in, because this test never calls getSignedInAccountFromIntent.
        lib.saveAsync("slot1");
        idle();
        assertTrue(SnapshotsClient.snapshots.isEmpty());

        // Data is now present in the cloud, so an empty restored list shows that the missing
        // account alone prevents the restore.
        SnapshotsClient.snapshots.put("slot1", gzip(DATA));
        lib.restoreAll();
        idle();
        assertTrue(restored.isEmpty());
    }
}
