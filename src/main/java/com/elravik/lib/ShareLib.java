package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.FileProvider;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * Adds support to an activity for sharing screenshots to other apps.
 */
public final class ShareLib extends BaseLifecycleListener {

    /** Optional callback interface for {@link #share}. */
    public interface ShareListener {
        /**
         * Called when the chooser is dismissed, successfully or otherwise.
         * If there is no activity to receive an action, this handler is not called.
         */
        void onShareResult(boolean resultOK);
    }

    /**
     * The activity is required. Other settings keep the defaults below: JPEG quality 95, no size
     * limit, mode 1, chooser shown.
     */
    public static final class Builder {

        /** Creates a new builder. */
        public Builder(Activity activity) {
            if (activity == null)
                throw new IllegalArgumentException();
            mContext = activity.getApplicationContext();
            mActivity = activity;
        }

        /** Set flag indicating use random filename suffix, optional. */
        public Builder setUseRandomSuffix(boolean enabled) {
            mUseRandomSuffix = enabled;
            return this;
        }

        /** Set menu item ID for activating share. */
        public Builder setMenuItemId(int menuItemId) {
            // Zero means "no menu item", which onOptionsItemSelected never matches, so it cannot
            // be set explicitly.
            if (menuItemId == 0)
                throw new IllegalArgumentException();
            mMenuItemId = menuItemId;
            return this;
        }

        /** Set flag indicating draw the application label on top of the blacked-out region, optional. */
        public Builder setDrawExcludeLabel(boolean enabled) {
            mDrawExcludeLabel = enabled;
            return this;
        }

        /** Set the view ID to hide from screenshot, optional. */
        public Builder setExcludeViewId(int excludeViewId) {
            if (excludeViewId == 0)
                throw new IllegalArgumentException();
            mExcludeViewId = excludeViewId;
            return this;
        }

        /** Set the JPEG quality, [0..100], optional. */
        public Builder setJpegQuality(int quality) {
            if ((quality < 0) || (quality > 100))
                throw new IllegalArgumentException();
            mJpegQuality = quality;
            return this;
        }

        /** Set the screenshot maximum dimension, optional. */
        public Builder setJpegMaxDimension(int dim) {
            // Zero, the default, means no size limit; see scaleBitmapToMaxDimension.
            if (dim < 0)
                throw new IllegalArgumentException();
            mJpegMaxDimension = dim;
            return this;
        }

        /** Set the chooser title resource, optional. */
        public Builder setChooserTitleRes(int chooserTitleRes) {
            if (chooserTitleRes == 0)
                throw new IllegalArgumentException();
            mChooserTitleRes = chooserTitleRes;
            return this;
        }

        /** Set flag indicating send to target as specified, bypassing any chooser, optional. */
        public Builder setSendDirect(boolean enabled) {
            mSendDirect = enabled;
            return this;
        }

        /** Set the listener to get the share result, optional. */
        public Builder setListener(ShareListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Set the mode, optional: 1 shares through the file provider, 3 through the media store,
         * 4 through the stream provider.
         */
        public Builder setMode(int mode) {
            // Any value is accepted here. An unsupported mode fails with IllegalStateException
            // only when shareRaw runs.
            mMode = mode;
            return this;
        }

        /** Creates an instance and registers it with {@link LifecycleManager}. */
        public ShareLib build(LifecycleManager man) {
            return new ShareLib(this, man);
        }

        private final Context mContext;

        private final Activity mActivity;

        private boolean mUseRandomSuffix;

        private int mMenuItemId;

        private boolean mDrawExcludeLabel;

        private int mExcludeViewId;

        private int mJpegQuality = 95;

        private int mJpegMaxDimension;

        private int mChooserTitleRes;

        private boolean mSendDirect;

        private ShareListener mListener;

        private int mMode = 1;
    }

    /**
     * Attempts to share the current screenshot.
     * @return true if the share intent started
     */
    public boolean share() {
        LogX.debug(TAG, "share");
        // Returns false without starting anything when the screenshot could not be encoded.
        byte[] jpeg = getScreenshotJpeg();
        if (jpeg == null) {
            LogX.warn(TAG, "share: null jpeg, aborting");
            return false;
        }
        return shareRaw(jpeg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass still sees every item. The result is forced to consumed when the item
        // matches the share menu item.
        boolean consumed = super.onOptionsItemSelected(item);
        if ((mMenuItemId != 0) && (item.getItemId() == mMenuItemId)) {
            share();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the request code generated in the constructor belong to this
        // share. RESULT_OK counts as success and anything else as cancel.
        if (requestCode == mRequestCode) {
            boolean ok = (resultCode == Activity.RESULT_OK);
            LogX.debug(TAG, "onActivityResult: share " + (ok ? "succeeded" : "canceled"));
            if (mListener != null)
                mListener.onShareResult(ok);
        }
    }

    /**
     * Shares a raw JPEG.
     * @param jpeg contents of JPEG
     * @return true if the share intent started
     */
    public boolean shareRaw(byte[] jpeg) {
        if (jpeg == null) {
            LogX.warn(TAG, "shareRaw: null jpeg, aborting");
            return false;
        }
        LogX.debug(TAG, "shareRaw: " + jpeg.length + " bytes");
        // Mode numbers follow setMode: 1 file provider, 3 media store, 4 stream provider.
        switch (mMode) {
        case 1:
            return shareViaContentProvider(jpeg);
        case 3:
            return shareViaMediaStore(jpeg);
        case 4:
            return shareViaStreamProvider(jpeg);
        default:
            throw new IllegalStateException("no such mode '" + mMode + "'");
        }
    }

    private static final String TAG = ShareLib.class.getSimpleName();

    private ShareLib(Builder build, LifecycleManager man) {
        if (man == null)
            throw new IllegalArgumentException();
        mContext = build.mContext;
        mActivity = build.mActivity;
        mUseRandomSuffix = build.mUseRandomSuffix;
        mMenuItemId = build.mMenuItemId;
        mDrawExcludeLabel = build.mDrawExcludeLabel;
        mExcludeViewId = build.mExcludeViewId;
        mJpegQuality = build.mJpegQuality;
        mJpegMaxDimension = build.mJpegMaxDimension;
        mChooserTitleRes = build.mChooserTitleRes;
        mSendDirect = build.mSendDirect;
        mListener = build.mListener;
        // Ties startActivityForResult in shareUri to the check in onActivityResult.
        mRequestCode = man.nextRequestCode();
        mMode = build.mMode;
        // Registration comes last, so lifecycle callbacks only reach a fully initialized instance.
        man.addListener(this);
    }

    /**
     * Captures the current screen as a JPEG.
     * @return the JPEG file contents
     */
    @SuppressWarnings("deprecation")
    private byte[] getScreenshotJpeg() {
        View decorView = mActivity.getWindow().getDecorView();
        View contentView = decorView.getRootView();
        boolean drawingCacheWasEnabled = contentView.isDrawingCacheEnabled();
        contentView.setDrawingCacheEnabled(true);
        Bitmap bitmap = contentView.getDrawingCache();
        // The drawing-cache bitmap belongs to the view and may be dropped once the cache flag is
        // restored. Canvas also needs a mutable bitmap. So a mutable copy is taken before the flag
        // is put back.
        bitmap = bitmap.copy(bitmap.getConfig(), true);
        contentView.setDrawingCacheEnabled(drawingCacheWasEnabled);
        // When no view has the excluded ID, the screenshot stays as captured.
        View hiddenView = mActivity.findViewById(mExcludeViewId);
        if (hiddenView != null) {
            LogX.debug(TAG, "getScreenshotJpeg: excluding view");
            int[] coords = new int[2];
            // Screen coordinates are used directly as bitmap coordinates. These line up when the
            // root view starts at the screen origin.
            hiddenView.getLocationOnScreen(coords);
            float l = coords[0];
            float t = coords[1];
            float r = l + hiddenView.getWidth();
            float b = t + hiddenView.getHeight();
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawRect(l, t, r, b, paint);
            if (mDrawExcludeLabel) { // App label on top of black rectangle
                paint.setColor(Color.WHITE);
                // The text is half the rectangle height, for example 40 px for an 80 px tall view.
                paint.setTextSize((b - t) * 0.5f);
                paint.setTextAlign(Paint.Align.CENTER);
                String labelText = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
                // Ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down and centers the glyphs vertically in the rectangle.
                canvas.drawText(labelText, (l + r) / 2.0f, (t + b) / 2.0f - (paint.descent() + paint.ascent()) / 2.0f, paint);
            }
        }
        // Scaling comes after masking, so the black rectangle is drawn in full-size coordinates.
        bitmap = scaleBitmapToMaxDimension(bitmap);
        byte[] rawJpg;
        try {
            ByteArrayOutputStream jpgEncoder = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, mJpegQuality, jpgEncoder);
            jpgEncoder.close();
            rawJpg = jpgEncoder.toByteArray();
        } catch (IOException e) {
            //noinspection ConstantConditions
            LogX.error(TAG, "getScreenshotJpeg: " + e.toString(), e);
            return null;
        }
        //noinspection ConstantConditions
        LogX.debug(TAG, "getScreenshotJpeg: " + rawJpg.length + " bytes");
        return rawJpg;
    }

    /**
     * Shares a screenshot through the file provider.
     * @param jpeg screenshot data
     * @return true if the share intent started
     */
    private boolean shareViaContentProvider(byte[] jpeg) {
        LogX.debug(TAG, "shareContentProvider");
        File file;
        try {
            file = createScreenshotFile(true);
            // createScreenshotFile(true) hands back an empty file, so only this JPEG ends up in
            // it.
            OutputStream writer = new BufferedOutputStream(new FileOutputStream(file), 4096);
            try {
                writer.write(jpeg);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            //noinspection ConstantConditions
            LogX.error(TAG, "shareContentProvider: " + e.toString(), e);
            return false;
        }
        // The authority is the package name plus ".file_provider", for example
        // "<package>.file_provider". A provider must be registered under exactly that name.
        String authority = mContext.getPackageName() + ".file_provider";
        LogX.debug(TAG, "shareContentProvider: authority='" + authority + "'");
        Uri contentUri = FileProvider.getUriForFile(mContext, authority, file);
        //noinspection ConstantConditions
        LogX.debug(TAG, "shareContentProvider: bytes=" + file.length() + " uri='" + contentUri + "'");
        // True attaches a temporary read grant for this URI to the intent.
        return shareUri(contentUri, true);
    }

    /**
     * Shares a screenshot as a media store image.
     * @param jpeg screenshot data
     * @return true if the share intent started
     */
    private boolean shareViaMediaStore(byte[] jpeg) {
        // insertImage takes a Bitmap, so the JPEG is decoded back before it is stored.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        CharSequence labelText = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        // The app label serves as both title and description. A null path means the insert failed.
        String mediaPath = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, labelText.toString(), labelText.toString());
        if (mediaPath == null) {
            LogX.debug(TAG, "shareMediaStore: insertImage failed");
            return false;
        }
        Uri contentUri = Uri.parse(mediaPath);
        //noinspection ConstantConditions
        LogX.debug(TAG, "shareMediaStore: wrote '" + contentUri.toString() + "'");
        // No read grant is attached to media store URIs.
        return shareUri(contentUri, false);
    }

    /**
     * Shares a screenshot through the stream provider.
     * @param jpeg screenshot data
     * @return true if the share intent started
     */
    private boolean shareViaStreamProvider(byte[] jpeg) {
        LogX.debug(TAG, "shareStreamProvider");
        File file;
        try {
            file = createScreenshotFile(true);
            OutputStream writer = new BufferedOutputStream(new FileOutputStream(file), 4096);
            try {
                writer.write(jpeg);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            //noinspection ConstantConditions
            LogX.error(TAG, "shareStreamProvider: " + e.toString(), e);
            return false;
        }
        String authority = mContext.getPackageName() + ".stream_provider";
        LogX.debug(TAG, "shareStreamProvider: authority='" + authority + "'");
        Uri.Builder builder = Uri.parse("content://" + authority).buildUpon();
        builder.appendPath("screenshots");
        builder.appendPath(file.getName());
        Uri contentUri = builder.build();
        //noinspection ConstantConditions
        LogX.debug(TAG, "shareStreamProvider: bytes=" + file.length() + " uri='" + contentUri + "'");
        return shareUri(contentUri, true);
    }

    /**
     * Standard logic wrapping the call to present the chooser.
     * @param contentUri content to pass to chooser
     * @param permitRead flag indicating grant read access to this CONTENT URI
     * @return true if there was an activity to receive the intent
     */
    private boolean shareUri(Uri contentUri, boolean permitRead) {
        //noinspection ConstantConditions
        LogX.debug(TAG, "shareUri: '" + contentUri.toString() + "'");

        Intent shareableIntent = new Intent(Intent.ACTION_SEND);

        shareableIntent.setType("image/jpeg");
        shareableIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // Grant read access to this CONTENT URI:
        if (permitRead) {
            // Setting the URI as data together with FLAG_GRANT_READ_URI_PERMISSION lets the
            // receiving activity read it. setFlags replaces any flags set earlier.
            shareableIntent.setDataAndType(contentUri, "image/jpeg");
            shareableIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Send directly or make user choose:
        if (mSendDirect) {
            LogX.debug(TAG, "shareUri: direct");
        } else {
            LogX.debug(TAG, "shareUri: chooser");
            // Falls back to the literal "Share" when no title resource was set.
            String chooserTitle = (mChooserTitleRes != 0) ? mContext.getString(mChooserTitleRes) : "Share";
            shareableIntent = Intent.createChooser(shareableIntent, chooserTitle);
        }
        // When nothing can handle the intent, false is returned and the listener is never called,
        // because no result will arrive.
        if (shareableIntent.resolveActivity(mContext.getPackageManager()) == null) {
            LogX.debug(TAG, "shareUri: no resolve candidate, aborting");
            return false;
        }
        // Started for a result so that a dismissal reaches onActivityResult and the listener.
        mActivity.startActivityForResult(shareableIntent, mRequestCode);
        return true;
    }

    /**
     * Returns the screenshots directory under the app's files directory, creating it if needed.
     * @return the screenshots directory
     * @throws IOException if it fails to create
     */
    private File getScreenshotDir() throws IOException {
        File dir = new File(mContext.getFilesDir(), "screenshots");
        // An existing directory is reused. A mkdirs failure surfaces as IOException, which makes
        // the share return false.
        if (dir.isDirectory() == false) { // Permitted to already exist
            if (dir.mkdirs() == false) {
                throw new IOException("mkdirs failed '" + dir.getAbsolutePath() + "'");
            }
        }
        //noinspection ConstantConditions
        LogX.debug(TAG, "getScreenshotDir: '" + dir.toString() + "'");
        return dir;
    }

    /**
     * Names the file after the app label. Without the random suffix every share reuses
     * "<label>.jpg". With it, the name looks like "<label>-1f3a9c0b2d4e5f60.jpg". With
     * deleteContent, an existing file is emptied and a missing one is created.
     */
    private File createScreenshotFile(boolean deleteContent) throws IOException {
        CharSequence labelText = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        String filename;
        if (mUseRandomSuffix) {
            // The generator is seeded from elapsedRealtime, so the same millisecond always yields
            // the same suffix. Long.toHexString drops leading zeros and gives at most 16 digits.
            String suffix = "-" + Long.toHexString(new Random(SystemClock.elapsedRealtime()).nextLong());
            filename = labelText + suffix + ".jpg";
        } else {
            filename = labelText + ".jpg";
        }
        File dir = getScreenshotDir();
        File file = new File(dir, filename);
        if (deleteContent) {
            if (file.exists()) {
                // Truncates the existing file to zero length in place rather than deleting and
                // recreating it.
                FileOutputStream fw = new FileOutputStream(file, true);
                FileChannel channel = fw.getChannel();
                channel.truncate(0);
                channel.close();
            }
            else
            {
                if (file.createNewFile() == false) {
                    throw new IOException("createNewFile failed '" + file.getAbsolutePath() + "'");
                }
            }
        }
        //noinspection ConstantConditions
        LogX.debug(TAG, "getContentProviderScreenshotFile: '" + file.toString() + "'");
        return file;
    }

    /**
     * Shrinks the bitmap so its longer side equals mJpegMaxDimension, keeping the aspect ratio.
     * For example, 1080x1920 with a limit of 960 gives a ratio of 0.5 and 540x960. It never
     * enlarges: a limit of zero or less, or a bitmap already within the limit, returns the source.
     */
    private Bitmap scaleBitmapToMaxDimension(Bitmap source) {
        if (mJpegMaxDimension <= 0)
            return source;
        float widthRatio;
        if (source.getWidth() > source.getHeight()) {
            widthRatio = (float)mJpegMaxDimension / source.getWidth();
        } else {
            widthRatio = (float)mJpegMaxDimension / source.getHeight();
        }
        if (widthRatio >= 1.0f)
            return source;
        // The casts truncate, for example 1081 * 0.5 = 540.5 becomes 540.
        int width = (int)(source.getWidth() * widthRatio);
        int height = (int)(source.getHeight() * widthRatio);
        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
            LogX.debug(TAG, "scaleBitmapToMaxDimension: scaled to " + width + "x" + height);
            return scaledBitmap;
        } catch (OutOfMemoryError e) {
            LogX.warn(TAG, "scaleBitmapToMaxDimension: " + e.toString());
            return source;
        }
    }

    private final Context mContext;

    private final Activity mActivity;

    private final boolean mUseRandomSuffix;

    private final int mMenuItemId;

    private final boolean mDrawExcludeLabel;

    private final int mExcludeViewId;

    private final int mJpegQuality;

    private final int mJpegMaxDimension;

    private final int mChooserTitleRes;

    private final boolean mSendDirect;

    private final int mRequestCode;

    private final ShareListener mListener;

    private final int mMode;
}
