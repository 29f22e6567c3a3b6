/*
 * Once the player is prepared, hides the progress bar and thumbnail, starts the seek bar updates
 * and notes "playing" on the view tracker.
 */
package k9;

import android.media.MediaPlayer;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

/**
 * The event video is loaded: the thumbnail and spinner give way to the video, and the seek bar follows it.
 */
public class PlaybackReadyListener implements MediaPlayer.OnPreparedListener {
    public final ActivityEventFlow flow;

    public PlaybackReadyListener(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        flow.progressBar.setVisibility(View.GONE);
        flow.thumbnailImage.setVisibility(View.GONE);
        flow.seekBarController.startUpdates();
        // The tracker may be absent; the mark is then skipped.
        if (flow.viewEventTracker != null) flow.viewEventTracker.mark("playing");
    }
}
