/*
 * Both callbacks first compare flow.httpServer with the server given at construction. A listener
 * left from an earlier playback therefore leaves the cell alone once a new proxy has replaced it.
 * A change to playing hides the spinner and the replay button and shows pause. Completion swaps
 * pause for replay and marks the view completed when a tracker exists.
 */
package k9;

import android.media.MediaPlayer;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

import db.HttpServer;

/**
 * Playing and ended states of the event video: while it plays the pause button shows; at its end the replay
 * button does (the proxy keeps serving, so replay loads the video again). Calls for a proxy the screen no
 * longer uses are ignored.
 */
public class PlaybackStateListener implements Player.Listener, MediaPlayer.OnCompletionListener {
    public final ActivityEventFlow flow;
    public final HttpServer server;

    public PlaybackStateListener(ActivityEventFlow flow, HttpServer server) {
        this.flow = flow;
        this.server = server;
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        // Only a change to playing acts; a change to not playing keeps the buttons as they are.
        if (flow.httpServer != server || !playing) return;
        flow.progressBar.setVisibility(View.GONE);
        flow.replayButton.setVisibility(View.GONE);
        flow.pauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (flow.httpServer != server) return;
        flow.pauseButton.setVisibility(View.GONE);
        flow.replayButton.setVisibility(View.VISIBLE);
        if (flow.viewEventTracker != null) flow.viewEventTracker.mark("completed");
    }
}
