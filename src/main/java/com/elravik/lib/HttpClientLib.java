/*
 * Runs a GET on the AsyncTask thread pool, reads the whole response body as UTF-8 and hands the
 * status and body to the listener on the main thread. Any IOException while connecting or reading
 * ends the task with a null Response, so listeners must check for null before calling isSuccess or
 * getJson.
 */
package com.elravik.lib;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests made off the main thread. The listener is called back on the main thread,
 * with a null response when the server could not be reached.
 */
public final class HttpClientLib {

    private static final String TAG = HttpClientLib.class.getSimpleName();

    /** Callback interface for a request. */
    public interface ResponseListener {
        void onResponse(Response resp);
    }

    /** The status and body of a response. */
    public static final class Response {

        public Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public boolean isSuccess() {
            // Only 2xx counts: 204 is a success, while 301 and 404 are not.
            return (statusCode >= 200) && (statusCode < 300);
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Parses again on every call; an empty or non-JSON body, such as an error page, throws
         * JSONException.
         */
        public JSONObject getJson() throws JSONException {
            return new JSONObject(body);
        }

        private final int statusCode;

        private final String body;
    }

    private HttpClientLib() {
    }

    /** Sends a GET request. */
    public static void get(final String url, final ResponseListener listener) {
        LogX.debug(TAG, "get: '" + url + "'");
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so one slow
        // request does not hold back the others.
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... voids) {
                try {
                    // A malformed url throws MalformedURLException, which is an IOException, so it
                    // too ends in a null response.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int statusCode = connection.getResponseCode();
                        // HttpURLConnection throws from getInputStream for status 400 and above,
                        // so error bodies come from getErrorStream instead; that may be null when
                        // there is no body, and the body is then empty.
                        InputStream in = (statusCode < 400) ? connection.getInputStream() : connection.getErrorStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        if (in != null) {
                            byte[] buffer = new byte[1024];
                            int readSize;
                            while ((readSize = in.read(buffer)) >= 0) {
                                body.write(buffer, 0, readSize);
                            }
                            in.close();
                        }
                        return new Response(statusCode, body.toString("UTF-8"));
                    } finally {
                        // Runs on every path, including a failed read, and after the return value
                        // has been built.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LogX.warn(TAG, "get: " + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Response resp) {
                listener.onResponse(resp);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
