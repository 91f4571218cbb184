/*
 * Robolectric tests for ShareLib, which renders the activity's screen to a JPEG and shares it
 * through a chooser. A white screen holds a red 100 by 100 view that tests can name as the view to
 * exclude. The share helper checks that the result is a chooser wrapping an image/jpeg ACTION_SEND
 * and returns the inner intent. Each mode is then checked by where the image is exposed: a file
 * provider URI, a MediaStore entry or a stream provider URI. The stream provider test also checks
 * that the URI serves the same bytes that were written to disk.
 */
package com.elravik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.elravik.lib.lifecycle.BaseLifecycleActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLibTest {
    /**
     * Fixed id set on the red view, so tests can find it and pass it to setExcludeViewId.
     */
    static final int HIDDEN = 0x7f0f0001;

    /**
     * Red square at the top left of a white root, so one pixel inside it and one outside tell
     * excluded from kept content.
     */
    public static class Screen extends BaseLifecycleActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.WHITE);
            View hidden = new View(this);
            hidden.setId(HIDDEN);
            hidden.setBackgroundColor(Color.RED);
            root.addView(hidden, new FrameLayout.LayoutParams(100, 100));
            setContentView(root);
        }
    }

    private Screen activity;

    @Before
    public void setUp() {
        // setup() runs create through resume, so the view tree is laid out before a screenshot is
        // taken.
        activity = Robolectric.buildActivity(Screen.class).setup().get();
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Registering a resolver for ACTION_CHOOSER means the chooser intent resolves to an
        // activity in the test package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
    }

    /** Shares, checks the chooser was started and returns its target intent. */
    private Intent share(ShareLib.Builder builder) {
        assertTrue(builder.build(activity.getLifecycleHelper()).share());
        // The chooser is started for a result, so it sits on the for-result queue and not on the
        // plain started-activity queue.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        return send;
    }

    @Test
    public void fileProviderShareWritesJpegWithExcludedViewBlackedOut() {
        // Mode 1 shares through the file provider, and the red view is excluded.
        Intent send = share(new ShareLib.Builder(activity).setMode(1).setExcludeViewId(HIDDEN));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.elravik.tanksector4.file_provider/screenshots/Tanks.jpg"), uri);
        assertEquals(uri, send.getData());

        File file = new File(activity.getFilesDir(), "screenshots/Tanks.jpg");
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(jpeg);
        int[] at = new int[2];
        activity.findViewById(HIDDEN).getLocationOnScreen(at);
        // Offset 50,50 from the view's screen position lands at the centre of the 100 by 100 red
        // square, which must now be near black.
        assertDark(jpeg.getPixel(at[0] + 50, at[1] + 50));
        // Offset 150,150 lies outside the square on the white root. High red and green pass for
        // white but fail for the red view.
        int outside = jpeg.getPixel(at[0] + 150, at[1] + 150);
        assertTrue(Color.red(outside) > 200 && Color.green(outside) > 200);
    }

    private static void assertDark(int c) {
        // The hex colour becomes the failure message, so a wrong pixel is shown in the test
        // output.
        assertTrue(Integer.toHexString(c), Color.red(c) < 40 && Color.green(c) < 40 && Color.blue(c) < 40);
    }

    @Test
    public void literalAppLabelNamesTheScreenshot() {
        ApplicationInfo info = activity.getApplicationInfo();
        // With labelRes set to 0, the label comes from nonLocalizedLabel, and the file is named
        // Literal.jpg.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Literal";
        share(new ShareLib.Builder(activity).setMode(4).setExcludeViewId(HIDDEN).setDrawExcludeLabel(true));
        assertTrue(new File(activity.getFilesDir(), "screenshots/Literal.jpg").exists());
    }

    @Test
    public void menuItemWithoutIdDoesNotShare() {
        ShareLib lib = new ShareLib.Builder(activity).build(activity.getLifecycleHelper());
        // A RoboMenuItem has no id, so ShareLib does not claim it and nothing is started.
        assertFalse(lib.onOptionsItemSelected(new RoboMenuItem()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void mediaStoreShare() {
        Intent send = share(new ShareLib.Builder(activity).setMode(3));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A MediaStore share gives an item URI under the external images URI. Unlike the provider
        // modes, it sets no data URI.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertNull(send.getData());
    }

    @Test
    public void streamProviderShareServesTheWrittenJpeg() throws Exception {
        Intent send = share(new ShareLib.Builder(activity).setMode(4));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.elravik.tanksector4.stream_provider/screenshots/Tanks.jpg"), uri);
        byte[] written = Files.readAllBytes(new File(activity.getFilesDir(), "screenshots/Tanks.jpg").toPath());
        // Reading back through the content resolver must return exactly the bytes of the file that
        // mode 4 wrote.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(written, in.readAllBytes());
        }
    }
}
