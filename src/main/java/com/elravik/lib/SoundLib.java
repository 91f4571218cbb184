package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays sound resources through {@link MediaPlayer}.
 * <p>
 * Sounds that are playing when the activity pauses are remembered with their offsets and
 * played again once the activity has resumed and has window focus. The {@link #isPlaying}
 * predicate returns true while a loaded sound is playing or waits for its seek to complete.
 */
public final class SoundLib extends BaseLifecycleListener {

    /**
     * Collects sounds keyed by play ID. A resource ID of zero skips a sound, so optional sounds
     * can be left out. Unset menu item IDs stay 0, and then no menu item matches.
     */
    public static final class Builder {

        /** Creates a new builder. */
        public Builder(Activity activity) {
            if (activity == null)
                throw new IllegalArgumentException();
            mActivity = activity;
        }

        /**
         * Set menu item IDs for enabling and disabling sound, optional.
         * @param enableId the menu item that enables sound
         * @param disableId the menu item that disables sound
         * @return this builder
         */
        public Builder setMenuItemIds(int enableId, int disableId) {
            if (enableId == 0)
                throw new IllegalArgumentException();
            if (disableId == 0)
                throw new IllegalArgumentException();
            mEnableMenuItemId = enableId;
            mDisableMenuItemId = disableId;
            return this;
        }

        /**
         * Add a sound to the pool.
         * @param id the ID used to play the sound
         * @param resID the raw resource ID of the sound file, zero to skip the sound
         * @param defaultVolume the volume, from 0 to 1
         * @param looping flag indicating to repeat the sound
         * @return this builder
         */
        public Builder addSound(int id, int resID, float defaultVolume, boolean looping) {
            if (resID == 0)
                return this;
            if (mSounds.containsKey(id))
                throw new IllegalStateException();
            if ((defaultVolume < 0.0f) || (defaultVolume > 1.0f))
                throw new IllegalArgumentException("bad volume " + defaultVolume);
            SoundRecord record = new SoundRecord(resID);
            record.volume = defaultVolume;
            record.looping = looping;
            mSounds.put(id, record);
            return this;
        }

        /** Creates an instance and registers it with {@link LifecycleManager}. */
        public SoundLib build(LifecycleManager man) {
            if (man == null)
                throw new IllegalArgumentException();
            SoundLib instance = new SoundLib(this);
            // The paused state is copied from the manager after registering, so play calls made
            // before the first resume are queued rather than started.
            man.addListener(instance);
            instance.mIsPaused = man.isPaused();
            return instance;
        }

        private final Activity mActivity;

        private int mEnableMenuItemId = 0;

        private int mDisableMenuItemId = 0;

        /**
         * Integer.MIN_VALUE means each player's audio stream type is left unset.
         */
        private int mAudioStreamType = Integer.MIN_VALUE;

        private final Map<Integer, SoundRecord> mSounds = new TreeMap<>();
    }

    /**
     * Starts playing a sound from the beginning.
     * @return this object
     */
    public SoundLib play(int id) {
        return play(id, 0);
    }

    /**
     * Starts playing a sound from an offset, or remembers it to play once resumed or prepared.
     * @param id the sound ID
     * @param offset the position to start at, in milliseconds
     * @return this object
     */
    public SoundLib play(int id, int offset) {
        // Requests are dropped, not queued, when the ID is unknown, sound is disabled, or the
        // ringer is silent or on vibrate.
        SoundRecord record = mSounds.get(id);
        if (record == null) {
            LogX.warn(TAG, "play: missing '" + id + "'");
            return this;
        }
        if (isEnabled() == false) {
            LogX.warn(TAG, "play: disabled");
            return this;
        }
        AudioManager audioMan = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if ((audioMan != null) && (audioMan.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
            LogX.warn(TAG, "play: ringer mode " + audioMan.getRingerMode());
            return this;
        }
        if (mIsPaused) {
            LogX.warn(TAG, "play: paused, add to resume sounds");
            // A queued request for the same ID replaces its earlier offset.
            mResumeSounds.put(id, offset);
        } else if (record.player != null) {
            // Seek to the offset, then start once the seek completes:
            if (record.player.isPlaying())
                record.player.pause();
            // The sound is sought first and started in the seek-complete callback. playWhenReady
            // stays true meanwhile, so isPlaying reports the pending start.
            record.playWhenReady = true;
            record.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer player) {
                    record.playWhenReady = false;
                    // The listener removes itself, so a later seek does not restart the sound.
                    record.player.setOnSeekCompleteListener(null);
                    record.player.start();
                }
            });
            record.player.seekTo(offset);
        } else {
            // Not prepared yet: the offset is kept, and onPrepared in mPrepare replays the
            // request.
            record.playWhenReady = true;
            record.seekPosition = offset;
        }
        return this;
    }

    /**
     * Pauses a sound and cancels any pending play.
     * @return this object
     */
    public SoundLib pauseSound(int id) {
        SoundRecord record = mSounds.get(id);
        if (record == null) {
            LogX.warn(TAG, "missing '" + id + "'");
            return this;
        }
        // Clearing playWhenReady stops onPrepared from starting the sound. Removing the seek
        // listener cancels a start that is waiting on a seek.
        if (record.playWhenReady)
            record.playWhenReady = false;
        if (record.player != null) {
            if (record.player.isPlaying())
                record.player.pause();
            record.player.setOnSeekCompleteListener(null);
        }
        return this;
    }

    /**
     * Returns true if the {@link MediaPlayer} is playing the sound, or is enqueued to
     * play the sound.
     * @param id resource ID
     * @return true if the {@link MediaPlayer} is playing or is pending playing the sound
     */
    public boolean isPlaying(int id) {
        SoundRecord record = mSounds.get(id);
        if (record == null) {
            LogX.warn(TAG, "missing '" + id + "'");
            return false;
        }
        if (record.player == null)
            return false;
        return (record.player.isPlaying() || record.playWhenReady);
    }

    /**
     * Controls whether sounds play, and stores the setting.
     * @param enabled true means play sounds enabled
     * @return this object
     */
    public SoundLib setEnabled(boolean enabled) {
        LogX.debug(TAG, "setEnabled: " + enabled);
        mEnabled = enabled;
        // Stored in the preferences file named after this class and read back by the constructor.
        SharedPreferences settings = mContext.getSharedPreferences(SoundLib.class.getSimpleName(), Context.MODE_PRIVATE);
        settings.edit().putBoolean("is_enabled", mEnabled).apply();
        // Rebuilds the menu so onPrepareOptionsMenu swaps which of the enable and disable items is
        // visible.
        mActivity.invalidateOptionsMenu();
        // Disabling runs the pause path, which records playing sounds for replay. Enabling runs
        // the resume path, which replays them once the window has focus.
        if (mEnabled == false) {
            onPause();
        } else {
            onResume();
        }
        return this;
    }

    /** Returns the current value of the preference. */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Sets the volume of a loaded sound as a factor of its default volume.
     * @return this object
     */
    public SoundLib setVolume(int id, float volume) {
        SoundRecord record = mSounds.get(id);
        if (record == null) {
            LogX.warn(TAG, "missing '" + id + "'");
            return this;
        }
        if (record.player != null) {
            // This is a factor of the default volume: a default of 0.8 times 0.5 gives 0.4 on both
            // channels. It has no effect until the player is prepared.
            float scaledVolume = record.volume * volume;
            record.player.setVolume(scaledVolume, scaledVolume);
        }
        return this;
    }

    /**
     * Sets whether a sound loops.
     * @param looping the new looping state
     * @return this object
     */
    public SoundLib setLooping(int id, boolean looping) {
        SoundRecord record = mSounds.get(id);
        if (record == null) {
            LogX.warn(TAG, "missing '" + id + "'");
            return this;
        }
        // Stored on the record so that a player prepared later also picks it up.
        record.looping = looping;
        if (record.player != null)
            record.player.setLooping(looping);
        return this;
    }

    @Override
    public void onDestroy() {
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                SoundRecord record = mSounds.get(id);
                // Each player is handled in its own try, so a failure on one record does not skip
                // the rest.
                try {
                    record.player.release();
                } catch (Exception e) {
                    LogX.warn(TAG, "onDestroy: " + e.toString());
                }
            }
        }
        // Cancels the delayed preparation if it has not run yet.
        mHandler.removeCallbacks(mPrepare);
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                SoundRecord record = mSounds.get(id);
                // A playing sound resumes at its current position and a pending one from 0. -1
                // marks a sound that is not resumed.
                int playOffset = -1;
                if ((record.player != null) && record.player.isPlaying())
                    playOffset = record.player.getCurrentPosition();
                else if (record.playWhenReady)
                    playOffset = 0;
                if (playOffset != -1)
                    mResumeSounds.put(id, playOffset);
                pauseSound(id); // Barely pause: do not reset position, etc.
            }
        }
        LogX.debug(TAG, "onPause: pausing " + mResumeSounds.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming waits for window focus. onWindowFocusChanged calls this again once focus
        // arrives.
        if (mIsFocused == false) {
            LogX.debug(TAG, "onResume: not focused, delaying onResume");
            mDelayedResume = true;
            return;
        }
        // Cleared before replaying, because while still paused, play would only queue the sounds
        // again.
        mIsPaused = false;
        if (mSounds != null) {
            LogX.debug(TAG, "onResume: resuming " + mResumeSounds.size());
            for (int id : mResumeSounds.keySet()) {
                int playOffset = mResumeSounds.get(id);
                if (mSounds.containsKey(id) == false) {
                    LogX.warn(TAG, "onResume: missing sound"); // Did not register all sounds in pool
                    continue;
                }
                play(id, playOffset);
            }
        }
        // Cleared after the loop, so each queued sound is replayed once.
        mResumeSounds.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Players stopped in onStop are prepared again, so they can seek and start once resumed.
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                SoundRecord record = mSounds.get(id);
                if (record.player == null)
                    continue;
                try {
                    record.player.prepare();
                } catch (Exception e) {
                    LogX.warn(TAG, "onStart: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSounds != null) {
            for (int id : mSounds.keySet()) {
                SoundRecord record = mSounds.get(id);
                try {
                    record.player.stop();
                } catch (Exception e) {
                    LogX.warn(TAG, "onStop: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // IDs and offsets are parallel lists matched by index, as written by onSaveInstanceState.
        List<Integer> ids = state.getIntegerArrayList(RESUME_SOUNDS_ID_TAG);
        List<Integer> offsets = state.getIntegerArrayList(RESUME_SOUNDS_OFFSET_TAG);
        mResumeSounds.clear();
        if (ids != null) {
            for (int i = 0; i < ids.size(); ++i) {
                int id = ids.get(i);
                int playOffset = offsets.get(i);
                mResumeSounds.put(id, playOffset);
            }
        }
        LogX.debug(TAG, "onRestoreInstanceState: restoring " + mResumeSounds.size());
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        LogX.debug(TAG, "onSaveInstanceState: saving " + mResumeSounds.size());
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> offsets = new ArrayList<>();
        // The TreeMap iterates in ascending ID order. Both lists get one entry per queued sound,
        // so their indices line up.
        for (int id : mResumeSounds.keySet()) {
            int playOffset = mResumeSounds.get(id);
            ids.add(id);
            offsets.add(playOffset);
        }
        state.putIntegerArrayList(RESUME_SOUNDS_ID_TAG, ids);
        state.putIntegerArrayList(RESUME_SOUNDS_OFFSET_TAG, offsets);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean consumed = super.onOptionsItemSelected(item);
        if ((mEnableMenuItemId != 0) && (item.getItemId() == mEnableMenuItemId)) {
            LogX.debug(TAG, "onOptionsItemSelected: enabling sound");
            setEnabled(true);
            consumed = true;
        } else if ((mDisableMenuItemId != 0) && (item.getItemId() == mDisableMenuItemId)) {
            LogX.debug(TAG, "onOptionsItemSelected: disabling sound");
            setEnabled(false);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean consumed = super.onCreateOptionsMenu(menu);
        if (mEnableMenuItemId != 0) {
            android.view.MenuItem enableItem = menu.findItem(mEnableMenuItemId);
            if (enableItem != null) {
                // Only the item that would change the current state is shown.
                enableItem.setVisible(mEnabled == false);
            } else {
                LogX.warn(TAG, "onPrepareOptionsMenu: missing enable menu item");
            }
        }
        if (mDisableMenuItemId != 0) {
            android.view.MenuItem disableItem = menu.findItem(mDisableMenuItemId);
            if (disableItem != null) {
                disableItem.setVisible(mEnabled);
            } else {
                LogX.warn(TAG, "onPrepareOptionsMenu: missing disable menu item");
            }
        }
        return consumed;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mIsFocused = hasFocus;
        // Runs the onResume that was deferred while the window lacked focus, once only.
        if (mIsFocused && mDelayedResume) {
            LogX.debug(TAG, "onWindowFocusChanged: triggering delayed onResume");
            mDelayedResume = false;
            onResume();
        }
    }

    private static final String TAG = SoundLib.class.getSimpleName();

    private static final String RESUME_SOUNDS_ID_TAG = TAG + ".resume_sound_ids";

    private static final String RESUME_SOUNDS_OFFSET_TAG = TAG + ".resume_sound_offsets";

    private final Activity mActivity;

    private final Context mContext;

    private final int mAudioStreamType;

    private final int mEnableMenuItemId;

    private final int mDisableMenuItemId;

    private final Handler mHandler = new Handler();

    /** Whether sounds are enabled, defaults to true. */
    private boolean mEnabled = true;

    /** Set when onResume waits for window focus. */
    private boolean mDelayedResume = false;

    private boolean mIsFocused = false;

    /** Set by onDestroy, which cannot reach the players still preparing. */
    private boolean mIsDestroyed = false;

    /**
     * Starts paused until the builder copies the manager's state.
     */
    private boolean mIsPaused = true;

    private final Map<Integer, Integer> mResumeSounds = new TreeMap<>();

    /**
     * Runs once, 100 ms after construction, and creates one player per sound. Until a player is
     * prepared, record.player stays null and play requests wait on playWhenReady.
     */
    private final Runnable mPrepare = new Runnable() {
        @Override
        public void run() {
            for (int id : mSounds.keySet()) {
                final SoundRecord record = mSounds.get(id);

                // Create player object then set properties before telling it to prepare:
                final MediaPlayer player = new MediaPlayer();
                player.reset();
                // Volume, looping and stream type are set before prepareAsync, so the prepared
                // player already carries the record's settings.
                player.setVolume(record.volume, record.volume);
                player.setLooping(record.looping);
                if (mAudioStreamType != Integer.MIN_VALUE) {
                    player.setAudioStreamType(mAudioStreamType);
                }

                // Call back when preparation completes, then optionally start playing:
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        LogX.debug(TAG, "onPrepared");

                        player.setOnPreparedListener(null);

                        // A player prepared after onDestroy is never published, so release it:
                        if (mIsDestroyed) {
                            player.release();
                            return;
                        }

                        // Publish the prepared player:
                        record.player = player;

                        // Play if requested while preparing:
                        if (record.playWhenReady) {
                            LogX.debug(TAG, "prepare.playWhenReady");
                            record.playWhenReady = false;
                            // play now takes the seek path, because record.player has just been
                            // set.
                            play(id, record.seekPosition);
                        }
                    }
                });

                try (AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(record.soundResId)) {
                    // A raw resource lies inside a larger file, so the start offset and length
                    // select just this sound.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    player.prepareAsync();
                } catch (IOException | IllegalStateException | NullPointerException | SecurityException e) {
                    LogX.warn(TAG, "prepare: " + e.toString() + ", removing sound");
                    player.release();
                }
            }
        }
    };

    /** A sound added by {@link Builder#addSound}. */
    private static final class SoundRecord {
        private SoundRecord(int resID) {
            soundResId = resID;
        }

        private final int soundResId;

        private MediaPlayer player;

        private float volume;

        private boolean looping;

        /** Set while a play request waits for prepare or seek to complete. */
        private boolean playWhenReady = false;

        /**
         * Offset in milliseconds for a request that arrives before the player is prepared.
         */
        private int seekPosition = 0;
    }

    private final Map<Integer, SoundRecord> mSounds;

    private SoundLib(Builder build) {
        mActivity = build.mActivity;
        mContext = build.mActivity.getApplicationContext();
        mAudioStreamType = build.mAudioStreamType;
        mEnableMenuItemId = build.mEnableMenuItemId;
        mDisableMenuItemId = build.mDisableMenuItemId;
        SharedPreferences settings = mContext.getSharedPreferences(SoundLib.class.getSimpleName(), Context.MODE_PRIVATE);
        // The stored preference wins. It defaults to true when nothing is stored.
        mEnabled = settings.getBoolean("is_enabled", mEnabled);
        // A read-only view, so the set of sounds is fixed once built.
        mSounds = Collections.unmodifiableMap(build.mSounds);
        // The Handler posts to the looper of the thread that built this object. Preparation starts
        // 100 ms later.
        mHandler.postDelayed(mPrepare, 100);
    }
}
