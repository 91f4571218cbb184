/*
 * Every callback is a no-op by default and the boolean ones return false, so a listener only
 * affects dispatch results for the callbacks it overrides. The signatures mirror the activity
 * methods that BaseLifecycleActivity forwards through LifecycleManager.
 */
package com.elravik.lib.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * No-op activity lifecycle and menu callbacks. Libs override the ones they need, call through to
 * super, and register with a {@link LifecycleManager}, which dispatches to them.
 */
public abstract class BaseLifecycleListener {

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onSaveInstanceState(Bundle state) {
    }

    public void onRestoreInstanceState(Bundle state) {
    }

    /** Returns true if the menu was changed. */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /** Returns true if the menu was changed. */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /** Returns true if the item was consumed. */
    public boolean onOptionsItemSelected(MenuItem item) {
        // LifecycleManager ORs these answers together, so a single true from any listener makes
        // the selection count as consumed.
        return false;
    }
}
