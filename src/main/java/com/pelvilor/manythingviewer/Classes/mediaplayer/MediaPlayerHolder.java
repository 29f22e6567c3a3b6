/*
 * Adapts a MediaVideoView to MediaController's MediaPlayerControl for the event screen. play()
 * loads the source with the stored listeners only when no player is held, then starts playback.
 * The player field doubles as the "loaded" marker: seek is ignored and playing, buffer and
 * audio-session values read as off or 0 while it is null. The screen must set source and the
 * listeners before play() and clear player after releasing it.
 */
package com.pelvilor.manythingviewer.Classes.mediaplayer;

import android.net.Uri;
import android.widget.MediaController;

import com.google.android.exoplayer2.SimpleExoPlayer;

import db.MediaVideoView;
import k9.PlaybackErrorListener;
import k9.PlaybackReadyListener;
import k9.PlaybackStateListener;
import xa.ZoomableView;

/**
 * The event screen's player: plays source in the cell's video view with the screen's listeners. player is the
 * view's ExoPlayer while one is loaded; the screen releases it and clears the field when playback stops.
 */
public class MediaPlayerHolder implements MediaController.MediaPlayerControl {
    public final MediaVideoView videoView;
    public Uri source;
    public PlaybackErrorListener errorListener;
    public PlaybackReadyListener preparedListener;
    public PlaybackStateListener stateListener;
    /**
     * Null until play() loads a source, and null again after the screen clears it.
     */
    public SimpleExoPlayer player;

    public MediaPlayerHolder(MediaVideoView videoView) {
        this.videoView = videoView;
    }

    public void setVisibility(int visibility) {
        videoView.setVisibility(visibility);
    }

    public ZoomableView getPlayerView() {
        return videoView;
    }

    // Loads source when no player is there (the released one is dropped), then plays.
    public void play() {
        if (player == null) {
            // Clearing the view's field first means the value read back below is either what
            // setVideoURI just created or null, never an old released player.
            videoView.player = null;
            // The listeners are attached before setVideoURI, so events from this load reach them.
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            videoView.setOnCompletionListener(stateListener);
            videoView.setVideoURI(source);
            player = videoView.player;
            // The state listener is also added to the ExoPlayer itself, besides serving as the
            // completion listener.
            if (player != null && stateListener != null) player.addListener(stateListener);
        }
        // Runs whether or not a new source was loaded, so a paused player resumes.
        videoView.start();
    }

    @Override
    public void start() {
        // The controller's play button goes through play(), so it can reload after a release.
        play();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        // Seeks are dropped while no player is held.
        if (player != null) videoView.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player != null && videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports 0 when no player is held rather than querying the view.
        return player == null ? 0 : player.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }
}
