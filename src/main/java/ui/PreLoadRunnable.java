/*
 * Reverse of LoadFinishedRunnable, which stops the spinner and decides on the empty text once the
 * load ends.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * An event load starts: the refresh spinner turns, the empty text goes.
 */
public class PreLoadRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;
    public final boolean initial;

    public PreLoadRunnable(ActivityCoverFlowStream activity, boolean initial) {
        this.activity = activity;
        this.initial = initial;
    }

    @Override
    public void run() {
        activity.swipeRefresh.setRefreshing(true);
        activity.emptyClipsText.setVisibility(View.GONE);
    }
}
