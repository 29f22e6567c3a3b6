/*
 * Clears the label selection, redraws the label list and reloads events, in that order, so the
 * reload happens after the selection is empty.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * Clears the picked labels and shows the events without that filter.
 */
public class CancelClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public CancelClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.clearRekogSelection();
        activity.refreshRekogLabels();
        activity.reloadEvents();
    }
}
