/*
 * Returns the application info's icon id.
 */
package c.a.a.a.l.b;

import android.content.Context;

/** Stand-in for the crash-reporting SDK's app helpers. */
public final class i {
    private i() {
    }

    /** The resource id of the app's icon, 0 when it has none. */
    public static int d(Context context) {
        return context.getApplicationInfo().icon;
    }
}
