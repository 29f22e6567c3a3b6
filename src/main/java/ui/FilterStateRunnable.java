/*
 * Resets every label-filter marker: the button tint, the cancel layout, the cancel button and the
 * alert text.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * No label picked (any more): the label filter's marks go (1: after a clear, the list redraws too).
 */
public class FilterStateRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;
    public final int state;

    public FilterStateRunnable(ActivityCoverFlowStream activity, int state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        activity.rekogButton.clearColorFilter();
        activity.rekogCancelLayout.setVisibility(View.GONE);
        activity.labelCancelButton.setVisibility(View.GONE);
        activity.createAlertText.setVisibility(View.GONE);
        // Only state 1 redraws the list, and only when the adapter exists; other states just reset
        // the markers.
        if (state == 1 && activity.rekogAdapter != null) activity.rekogAdapter.notifyDataSetChanged();
    }
}
