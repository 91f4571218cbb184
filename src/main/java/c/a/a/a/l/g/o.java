/*
 * Holds a string together with an icon resource ID and that icon's width and height, built through
 * the static factory. The factory looks up the resource ID, logs it, and reads only the image
 * size. It returns null when the string is null, or when any step throws, after logging the
 * failure.
 */
package c.a.a.a.l.g;

import android.content.Context;
import android.graphics.BitmapFactory;

public class o {
    public final String a;
    public final int b;
    public final int c_4;
    public final int d;

    public o(String a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c_4 = c;
        this.d = d;
    }

    public static o a(Context context, String s) {
        if (s != null) {
            try {
                int resId = c.a.a.a.l.b.i.d(context);
                c.a.a.a.c_2.f().d("Fabric", "App icon resource ID is " + resId);
                // Only the bounds are decoded to read the icon's size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), resId, options);
                // BitmapFactory sets outWidth and outHeight to -1 when decoding fails without
                // throwing, so the sizes can be -1.
                return new o(s, resId, options.outWidth, options.outHeight);
            } catch (Exception e) {
                c.a.a.a.c_2.f().c("Fabric", "Failed to load icon", e);
            }
        }
        return null;
    }
}
