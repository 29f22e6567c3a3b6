/*
 * A frame holding one full-size TextureView that wraps an ExoPlayer behind VideoView-style
 * methods. setVideoURI releases any previous player, builds a new one bound to the texture, and
 * registers a listener that maps playback states onto the MediaPlayer-style callbacks, then starts
 * preparing. start and pause only toggle playWhenReady, and every control does nothing while no
 * player exists. The listener fields are read when events fire, so they can be set before or after
 * setVideoURI.
 */
package db;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import xa.ZoomableView;

/**
 * The player of a media cell: an ExoPlayer drawing into a TextureView, driven like a VideoView. The listeners get
 * no MediaPlayer (null): prepared when the video is first ready, completion at its end, error on a failure.
 */
public class MediaVideoView extends FrameLayout implements ZoomableView {
    /**
     * Null before the first setVideoURI and again after stopPlayback.
     */
    public SimpleExoPlayer player;
    public final TextureView textureView;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnCompletionListener completionListener;
    public MediaPlayer.OnErrorListener errorListener;
    /**
     * Makes sure the prepared callback fires once per video, because READY comes back after every
     * seek and rebuffer.
     */
    public boolean prepared;

    public MediaVideoView(Context context) {
        this(context, null);
    }

    public MediaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public float getMinScale() {
        return 1f;
    }

    @Override
    public float getMaxScale() {
        return 4f;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    // A new player for the video (null: none); it loads at once and plays on start().
    public void setVideoURI(Uri uri) {
        // Releases the old player first, so two players never draw into the same texture or hold
        // their resources at once.
        stopPlayback();
        // A null uri leaves the view with no player, so every control then does nothing.
        if (uri == null) return;
        prepared = false;
        player = new SimpleExoPlayer.Builder(getContext()).build();
        player.setVideoTextureView(textureView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // READY also follows seeks and rebuffering; the flag lets only the first one
                // through for each video.
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    if (preparedListener != null) preparedListener.onPrepared(null);
                } else if (state == Player.STATE_ENDED && completionListener != null) {
                    completionListener.onCompletion(null);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The what code is always MEDIA_ERROR_UNKNOWN and the extra code is error.type;
                // the value onError returns is ignored.
                if (errorListener != null) errorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.type);
            }
        });
        player.setMediaItem(MediaItem.fromUri(uri));
        // prepare starts loading at once, but playback waits until start sets playWhenReady.
        player.prepare();
    }

    public void start() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(int ms) {
        if (player != null) player.seekTo(ms);
    }

    public int getDuration() {
        // ExoPlayer reports a negative duration until the media's length is known, and that maps
        // to 0 here.
        return player == null || player.getDuration() < 0 ? 0 : (int) player.getDuration();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    public void stopPlayback() {
        if (player != null) {
            // release frees the player's resources, and the field is nulled so later calls do
            // nothing instead of reaching a released player.
            player.release();
            player = null;
        }
    }
}
