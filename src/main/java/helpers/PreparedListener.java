/*
 * MediaPlayer prepared listener that marks the screen ready, hides the spinner and picture, shows
 * pause and starts the seek bar's updates.
 */
package helpers;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** The clip video is ready: the picture and spinner give way to the video and its pause button. */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final ActivityPublicClipFlow flow;

    public PreparedListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // ThumbnailCallback reads ready and keeps a late picture hidden while the video plays.
        flow.ready = true;
        flow.loadingBar.setVisibility(View.GONE);
        flow.thumbnail.setVisibility(View.GONE);
        flow.pauseButton.setVisibility(View.VISIBLE);
        // The seek bar takes the view as its control only when it implements MediaPlayerControl;
        // otherwise it keeps the control it had.
        if (flow.videoView instanceof MediaController.MediaPlayerControl)
            flow.seekBarController.mediaController = (MediaController.MediaPlayerControl) flow.videoView;
        flow.seekBarController.startUpdates();
    }
}
