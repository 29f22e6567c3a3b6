/*
 * Runnable that puts the clip screen back in its stopped state: seek updates end, ready and paused
 * are cleared, the video, spinner and pause are hidden, and the picture and play icon show.
 */
package helpers;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;
import com.pelvilor.manythingviewer.R;

/** Playback stopped: the clip's picture and play button come back (replay too when it had ended). */
public final class UiStopRunnable implements Runnable {
    public final ActivityPublicClipFlow flow;
    public final boolean completed;

    public UiStopRunnable(ActivityPublicClipFlow flow, boolean completed) {
        this.flow = flow;
        this.completed = completed;
    }

    @Override
    public void run() {
        flow.seekBarController.stop();
        // With ready cleared, a picture that loads later is shown again by ThumbnailCallback.
        flow.ready = false;
        flow.paused = false;
        flow.videoView.setVisibility(View.GONE);
        flow.loadingBar.setVisibility(View.GONE);
        flow.pauseButton.setVisibility(View.GONE);
        flow.replayButton.setVisibility(completed ? View.VISIBLE : View.GONE);
        flow.thumbnail.setVisibility(View.VISIBLE);
        flow.playOverlay.setImageResource(R.drawable.playiconshadow);
        flow.playOverlay.setVisibility(View.VISIBLE);
    }
}
