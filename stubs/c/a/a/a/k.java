/*
 * Writes through Log.d and Log.w.
 */
package c.a.a.a;

import android.util.Log;

/** Stand-in for the crash-reporting SDK's logger, on the platform log. */
public final class k {
    k() {
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void c(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
