/*
 * Wraps a single MediaPlayer shared through a static instance. startPlayback stops any current
 * clip, then prepares and starts the new file synchronously and reports PLAYING_STATE; completion
 * and stopPlayback release the player and report IDLE_STATE. One listener serves all callers, so
 * setting a new one replaces the previous one. Errors release the player and report ERROR_PLAYBACK
 * through onError, with no state-change callback.
 */
package com.minonix.iportal.util;

import android.media.MediaPlayer;

/**
 * Plays one voice message at a time. State 0 is idle, 2 is playing; the listener hears when
 * playback ends or is stopped (state 0) and of errors.
 */
public class RecordHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int IDLE_STATE = 0;
    public static final int PLAYING_STATE = 2;

    public static final int ERROR_PLAYBACK = 1;

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private static final RecordHelper instance = new RecordHelper();

    private int mState = IDLE_STATE;
    private MediaPlayer mPlayer;
    private OnStateChangedListener listener;

    public static RecordHelper getInstance() {
        return instance;
    }

    public int getmState() {
        return mState;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /** stops what is playing (its listener hears state 0) and plays the file at path */
    public void startPlayback(String path) {
        // Stopping first means the previous clip's listener hears idle before the new clip starts,
        // and only one player exists at a time.
        stopPlayback();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            // prepare() blocks until the file is ready, so it runs on the caller's thread; an
            // unreadable path or format throws here.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            SeuLogUtil.error(e);
            // release() sets the state to idle without notifying, so the listener hears only
            // onError.
            release();
            if (listener != null) {
                listener.onError(ERROR_PLAYBACK);
            }
            return;
        }
        setState(PLAYING_STATE);
    }

    public void stopPlayback() {
        // When nothing is playing there is nothing to report, so no idle callback is sent.
        if (mPlayer == null) {
            return;
        }
        mPlayer.stop();
        release();
        setState(IDLE_STATE);
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mState = IDLE_STATE;
    }

    private void setState(int state) {
        mState = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ends through stopPlayback so that the listener hears idle.
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        if (listener != null) {
            listener.onError(ERROR_PLAYBACK);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
