// Stand-in for the VXG Media Player SDK's player view (not served by Maven): plays the configured url in a VideoView.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.nio.ByteBuffer;

public class MediaPlayer extends VideoView {
    /** Status codes passed to MediaPlayerCallback.Status. */
    public static final int STATUS_PLAYING = 1, STATUS_STOPPED = 2, STATUS_ERROR = 3;

    public interface MediaPlayerCallback {
        int Status(int status);

        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    public MediaPlayerCallback callback;

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(player -> report(STATUS_PLAYING));
        setOnCompletionListener(player -> report(STATUS_STOPPED));
        setOnErrorListener((player, what, extra) -> {
            report(STATUS_ERROR);
            return true;
        });
    }

    /** Opens the config's url and plays it, reporting its status to the callback. */
    public void Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        this.callback = callback;
        setVideoURI(Uri.parse(config.connectionUrl));
        start();
    }

    /** Stops playing; the callback hears STATUS_STOPPED. */
    public void Close() {
        stopPlayback();
        report(STATUS_STOPPED);
    }

    private void report(int status) {
        if (callback != null) callback.Status(status);
    }
}
