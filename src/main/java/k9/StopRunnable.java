/*
 * Resets the event cell's views to their stopped look on run. It touches views, so it has to run
 * on the UI thread.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.R;

/**
 * The cell after playback stopped: thumbnail and play button again, no spinner, pause or replay; a full stop
 * also sets the seek bar back to the start.
 */
public class StopRunnable implements Runnable {
    public final ActivityEventFlow flow;
    public final boolean fullStop;

    public StopRunnable(ActivityEventFlow flow, boolean fullStop) {
        this.flow = flow;
        this.fullStop = fullStop;
    }

    @Override
    public void run() {
        // The seek bar controller is stopped before any rewind. Only a full stop sets the bar to
        // 0, and the null check covers a controller without a bar.
        flow.seekBarController.stop();
        if (fullStop && flow.seekBarController.seekBar != null) flow.seekBarController.seekBar.setProgress(0);
        flow.mediaPlayer.setVisibility(View.GONE);
        flow.progressBar.setVisibility(View.GONE);
        flow.pauseButton.setVisibility(View.GONE);
        flow.replayButton.setVisibility(View.GONE);
        flow.thumbnailImage.setVisibility(View.VISIBLE);
        flow.playButton.setImageResource(R.drawable.playiconshadow);
        flow.playButton.setVisibility(View.VISIBLE);
        // paused goes back to false, so a stopped cell never counts as paused.
        flow.paused = false;
    }
}
