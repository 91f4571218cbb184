package com.elravik.lib;

import b.b.a.a.g.e;

import com.google.android.gms.games.o;
import com.google.android.gms.games.v.a_2;
import com.google.android.gms.games.v.g;

/**
 * On a successful open, writes the compressed bytes into the snapshot and commits it, then chains
 * the digest save on the commit result.
 */
class CloudSaveLib$6 implements e<o.a_2<a_2>> {
    final CloudSaveLib lib;
    final String key;
    final byte[] bytes;
    final o client;
    final String digest;

    CloudSaveLib$6(final CloudSaveLib lib, final byte[] bytes, final o client, final String key, final String digest) {
        this.lib = lib;
        this.bytes = bytes;
        this.client = client;
        this.key = key;
        this.digest = digest;
    }

    @Override
    public void onSuccess(final o.a_2<a_2> result) {
        final a_2 snapshot = result.a();

        // With no snapshot nothing is written, and the stored digest stays unchanged.
        if (snapshot == null) {
            LogX.debug(CloudSaveLib.logTag, "finishSaveAsync.open.onSuccess: no snapshot, aborting");
            return;
        }

        snapshot.X().a(this.bytes);
        final g metadataChange = new g.a_2().a();
        this.client.a(snapshot, metadataChange).a(new CloudSaveLib$6$1(this));
    }
}
