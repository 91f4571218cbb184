/*
 * Runs under Robolectric to check what o.a returns for the app's own package name and for a null
 * name.
 */
package c.a.a.a.l.g;

import static org.junit.Assert.*;

import android.content.Context;

import com.elravik.tanksector4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTest {
    @Test
    public void appIconIdAndSizeOrNullForNullName() {
        Context context = RuntimeEnvironment.getApplication();
        o icon = o.a(context, "com.elravik.tanksector4");
        // The expected values are tied to this app's package and launcher drawable, so they change
        // if either does.
        assertEquals("com.elravik.tanksector4", icon.a);
        assertEquals(R.drawable.ic_launcher, icon.b);
        assertEquals(48, icon.c_4);
        assertEquals(48, icon.d);
        assertNull(o.a(context, null));
    }
}
