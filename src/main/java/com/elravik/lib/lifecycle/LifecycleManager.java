/*
 * Keeps an ordered list of listeners for one activity and relays each callback to a snapshot of
 * that list, tracking the paused state from onResume and onPause. Registration and request-code
 * allocation are synchronized, while dispatch works on a copy, so the lock is never held while
 * listeners run. The boolean menu callbacks are combined with a non-short-circuit OR.
 */
package com.elravik.lib.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of one activity, hands out its request codes and tracks whether it is
 * paused. Each dispatch reaches every listener, in registration order.
 */
public final class LifecycleManager {

    /** Request codes must fit in the lower 16 bits. */
    private static final int FIRST_REQUEST_CODE = 0x100;

    private final List<BaseLifecycleListener> listeners = new ArrayList<>();
    /**
     * The next code to hand out: the first call returns 0x100, the next 0x101, and so on.
     */
    private int requestCode = FIRST_REQUEST_CODE;
    /** An activity is paused until its first onResume. */
    private boolean paused = true;

    public synchronized LifecycleManager addListener(BaseLifecycleListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        // Duplicates are refused by equals, so a listener never receives a callback twice.
        if (listeners.contains(listener)) {
            throw new IllegalStateException("already added");
        }
        listeners.add(listener);
        return this;
    }

    public synchronized int nextRequestCode() {
        // Post-increment returns the current value and then advances it; synchronization keeps two
        // callers from getting the same code.
        return requestCode++;
    }

    public boolean isPaused() {
        return paused;
    }

    /** A copy, so a listener may register another one while a dispatch is running. */
    private synchronized List<BaseLifecycleListener> listeners() {
        // A listener added this way misses the dispatch already in progress and receives the next
        // one.
        return new ArrayList<>(listeners);
    }

    public void onStart() {
        for (BaseLifecycleListener listener : listeners()) listener.onStart();
    }

    public void onResume() {
        // Cleared before dispatch, so listeners that query isPaused during onResume already see
        // false; onPause sets it before its dispatch for the same reason.
        paused = false;
        for (BaseLifecycleListener listener : listeners()) listener.onResume();
    }

    public void onPause() {
        paused = true;
        for (BaseLifecycleListener listener : listeners()) listener.onPause();
    }

    public void onStop() {
        for (BaseLifecycleListener listener : listeners()) listener.onStop();
    }

    public void onDestroy() {
        for (BaseLifecycleListener listener : listeners()) listener.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseLifecycleListener listener : listeners()) listener.onActivityResult(requestCode, resultCode, data);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        for (BaseLifecycleListener listener : listeners()) listener.onWindowFocusChanged(hasFocus);
    }

    public void onSaveInstanceState(Bundle state) {
        for (BaseLifecycleListener listener : listeners()) listener.onSaveInstanceState(state);
    }

    public void onRestoreInstanceState(Bundle state) {
        for (BaseLifecycleListener listener : listeners()) listener.onRestoreInstanceState(state);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean changed = false;
        for (BaseLifecycleListener listener : listeners()) changed |= listener.onCreateOptionsMenu(menu);
        return changed;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean changed = false;
        for (BaseLifecycleListener listener : listeners()) changed |= listener.onPrepareOptionsMenu(menu);
        return changed;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Using |= rather than || means every listener sees the item even after one has consumed
        // it, so two listeners bound to the same id both act.
        for (BaseLifecycleListener listener : listeners()) consumed |= listener.onOptionsItemSelected(item);
        return consumed;
    }
}
