package com.elravik.lib;

import b.b.a.a.g.e;

class CloudSaveLib$6$1 implements e<com.google.android.gms.games.v.e> {
    final CloudSaveLib$6 this$1;

    CloudSaveLib$6$1(final CloudSaveLib$6 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onSuccess(final com.google.android.gms.games.v.e snapshotMetadata) {
        LogX.debug(CloudSaveLib.logTag, "finishSaveAsync.commitAndClose: success");
        // The digest is recorded only once the commit succeeds, so a failed commit keeps the
        // previous digest.
        this.this$1.lib.saveDigest(this.this$1.key, this.this$1.digest);
    }
}
