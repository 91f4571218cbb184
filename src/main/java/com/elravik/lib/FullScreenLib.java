/*
 * Keeps an activity in immersive full screen by hiding the status and navigation bars. This
 * happens on resume, on regaining window focus, and a quarter second after any system UI
 * visibility change, by posting itself as a Runnable on the root view.
 */
package com.elravik.lib;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

public class FullScreenLib extends BaseLifecycleListener implements Runnable {

    private static final String logTag = FullScreenLib.class.getSimpleName();
    private final Activity activity;

    private FullScreenLib(Builder builder) {
        this.activity = builder.activity;
    }

    public final void goFullScreen() {
        LogX.debug(logTag, "goFullScreen");

        // Each call installs a fresh listener, replacing the previous one and resetting its
        // lastVisibility.
        final View root = activity.getWindow().getDecorView().getRootView();

        // re-apply full screen shortly after the system UI visibility changes
        root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            // Starts at -1 so the first callback always passes, and repeated reports of the same
            // visibility are ignored.
            int lastVisibility = -1;
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                if (lastVisibility != vis) {
                    lastVisibility = vis;
                    LogX.debug(logTag, "onSystemUiVisibilityChange");
                    // Removing before posting keeps at most one pending run, so a burst of changes
                    // within 250 ms re-applies full screen once.
                    root.removeCallbacks(FullScreenLib.this);
                    root.postDelayed(FullScreenLib.this, 250);
                }
            }
        });

        // immersive flags need API 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            root.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public final void run() {
        // Posted by the visibility listener, so the delayed re-apply goes through goFullScreen
        // again.
        goFullScreen();
    }

    @Override
    public final void onResume() {
        super.onResume();
        goFullScreen();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus re-applies, and losing focus leaves the flags as they are.
        if (hasFocus) {
            goFullScreen();
        }
    }

    public static class Builder {

        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public final FullScreenLib build(LifecycleManager lifecycleManager) {
            FullScreenLib lib = new FullScreenLib(this);
            lifecycleManager.addListener(lib);
            return lib;
        }
    }

}
