/*
 * Run on the UI thread when loading ends, the counterpart of PreLoadRunnable.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import k9.HomeActivity;

/**
 * An event load ended: pull to refresh works from now on, its spinner stops; the empty text shows
 * when there are no events.
 */
public class LoadFinishedRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;

    public LoadFinishedRunnable(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.firstLoad = false;
        activity.swipeRefresh.setRefreshing(false);
        // Reads the static current device; the empty text shows only when its event list is empty.
        activity.emptyClipsText.setVisibility(HomeActivity.currentDevice.events.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
