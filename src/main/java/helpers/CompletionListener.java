/*
 * MediaPlayer completion listener that stops the seek bar updates, swaps the pause button for
 * replay and closes the clip's view tracker.
 */
package helpers;

import android.media.MediaPlayer;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** The clip played to its end: replay is offered and the view tracker ends as completed. */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final ActivityPublicClipFlow flow;

    public CompletionListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        flow.seekBarController.stop();
        flow.pauseButton.setVisibility(View.GONE);
        flow.replayButton.setVisibility(View.VISIBLE);
        // The tracker is marked, flagged, stopped and then dropped, so a later completion on this
        // screen does not report it again.
        if (flow.viewClipTracker != null) {
            flow.viewClipTracker.mark("completed");
            flow.viewClipTracker.completed = true;
            flow.viewClipTracker.stop();
            flow.viewClipTracker = null;
        }
    }
}
