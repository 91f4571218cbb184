/*
 * Each callback is passed on to the manager, which fans it out to every registered listener. Start
 * and resume call the framework's super first and the listeners after it. Pause, stop and destroy
 * run the listeners first, so listeners act while the activity is still in its earlier state.
 */
package com.elravik.lib.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An activity that owns one {@link LifecycleManager} and forwards its lifecycle, result, focus and
 * menu callbacks to it.
 */
public abstract class BaseLifecycleActivity extends Activity {

    /**
     * Created together with the activity, so listeners registered in onCreate are in place before
     * the first onStart.
     */
    private final LifecycleManager lifecycleManager = new LifecycleManager();

    public final LifecycleManager getLifecycleHelper() {
        return lifecycleManager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleManager.onResume();
    }

    @Override
    protected void onPause() {
        lifecycleManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach every listener, so each one must filter on its own request code.
        lifecycleManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        lifecycleManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifecycleManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        // The listeners' changed flag is ignored; only the framework decides whether the menu
        // shows.
        lifecycleManager.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = super.onPrepareOptionsMenu(menu);
        lifecycleManager.onPrepareOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The manager goes first and short-circuits the framework: if any listener consumes the
        // item, super.onOptionsItemSelected is never called.
        return lifecycleManager.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
