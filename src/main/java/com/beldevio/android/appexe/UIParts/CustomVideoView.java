package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.intune.mam.client.widget.MAMVideoView;

/**
 * Video view that tells an optional listener about play and pause calls.
 */
public class CustomVideoView extends MAMVideoView {
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener runs after the base pause, so it sees the paused state. With no listener set,
     * nothing extra happens.
     */
    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    /**
     * The listener runs after the base start.
     */
    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onStart();
        }
    }

    public void setPlayPauseListener(PlayPauseListener listener){
        this.playPauseListener = listener;
    }

    public interface PlayPauseListener {
        void onStart();
        void onPause();
    }
}
