package com.elravik.lib;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the listener's data off the main thread, then passes it to finishSave.
 */
class CloudSaveLib$4 extends AsyncTask<Void, Void, byte[]> {

    // in
    CloudSaveLib lib;
    String key;
    CloudSaveLib.OnCloudSaveListener listener;
    // out
    String digest;

    @Override
    protected byte[] doInBackground(Void... voids) {
        byte[] dataUncompressed = listener.getData();
        // Null or empty data skips the save entirely.
        if (dataUncompressed == null || dataUncompressed.length == 0) {
            LogX.debug(CloudSaveLib.logTag, "saveAsync: no data, aborting");
            return null;
        } else {
            // Digest of the uncompressed bytes, matching what restore hashes.
            digest = CloudSaveLib.sha1Hex(dataUncompressed);
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                GZIPOutputStream compressed = new GZIPOutputStream(data);
                compressed.write(dataUncompressed);
                // close writes the gzip trailer. Reading the buffer before this would give a
                // truncated stream that restore rejects.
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
        if (!isCancelled() && dataCompressed != null) {
            lib.finishSave(key, dataCompressed, digest);
        }
    }

}
