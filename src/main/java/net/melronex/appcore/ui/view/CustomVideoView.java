/*
 * Wraps VideoView so callers hear about playback changes: start, pause and stopPlayback run the
 * platform method first, then notify an optional PlayPauseListener. Each constructor attaches an
 * internal prepared listener to the superclass. The overridden setOnPreparedListener only stores
 * the caller's listener, so the internal one stays attached, sets the prepared flag and forwards
 * the event.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView with a playback state listener
 */
public class CustomVideoView extends VideoView {

    // Prepared listener
    private MediaPlayer.OnPreparedListener preparedListener;

    // Internal prepared listener
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;

            if (preparedListener != null) {
                // Runs after the flag is set, so the caller's listener already sees prepared as
                // true.
                preparedListener.onPrepared(mediaPlayer);
            }
        }
    };

    // Playback state listener
    private PlayPauseListener playPauseListener;

    // Prepared flag
    private boolean prepared;

    public CustomVideoView(Context context) {
        super(context);

        // Calls super directly because the override below would only store the listener instead of
        // attaching it.
        super.setOnPreparedListener(internalPreparedListener);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setOnPreparedListener(internalPreparedListener);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setOnPreparedListener(internalPreparedListener);
    }

    @Override
    public void pause() {
        super.pause();

        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // Passing null only drops the caller's listener; the internal one keeps working.
        preparedListener = l;
    }

    public void setPlayPauseListener(PlayPauseListener l) {
        playPauseListener = l;
    }

    @Override
    public void start() {
        super.start();

        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();

        if (playPauseListener != null) {
            playPauseListener.onStop();
        }
    }

    /**
     * Playback state listener
     */
    public interface PlayPauseListener {

        /** Playback has started */
        void onPlay();

        /** Playback has paused */
        void onPause();

        /** Playback has stopped */
        void onStop();
    }
}
