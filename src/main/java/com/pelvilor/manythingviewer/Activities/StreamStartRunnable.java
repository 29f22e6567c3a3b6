/*
 * UI-thread runnable that replaces the camera screen's live session with a new one for the current
 * camera in the given mode, hides the loading indicator and then shows either a snapshot or an
 * empty status line.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import k9.HomeActivity;
import live.LiveSession;
import ui.SnapshotRunnable;

/**
 * Starts the live view in the mode the camera reports: stills only, audio with stills, or the stream.
 */
public class StreamStartRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;
    public final boolean stills;
    public final boolean stream;

    public StreamStartRunnable(ActivityCoverFlowStream activity, boolean stills, boolean stream) {
        this.activity = activity;
        this.stills = stills;
        this.stream = stream;
    }

    @Override
    public void run() {
        // The old session is released before the new one is made, so at most one session is
        // running.
        if (activity.liveSession != null) activity.liveSession.release();
        activity.liveSession = new LiveSession(activity.liveFeedController, HomeActivity.currentDevice, stills, stream);
        activity.liveSession.start();
        activity.loadingProgress.setVisibility(View.GONE);
        // In stills mode the snapshot runnable runs right here on this thread rather than being
        // posted; otherwise the status line is cleared.
        if (stills) new SnapshotRunnable(activity, activity.snapshotView).run();
        else activity.setStatusText("");
    }
}
