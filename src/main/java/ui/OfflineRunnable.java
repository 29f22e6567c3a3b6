/*
 * Hides the loading spinner and shows the snapshot view; it is a Runnable so it can be posted to
 * the UI thread.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * The camera is not live: no spinner, its last picture stays.
 */
public class OfflineRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;

    public OfflineRunnable(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingProgress.setVisibility(View.GONE);
        activity.snapshotView.setVisibility(View.VISIBLE);
    }
}
