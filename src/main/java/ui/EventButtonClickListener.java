/*
 * Chooses by visibility. When the label panel is showing, it returns to the events view and
 * reloads them; otherwise it closes the PTZ view.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * The "Events" link under an open panel: back to the event list.
 */
public class EventButtonClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public EventButtonClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.rekogContainer.getVisibility() == View.VISIBLE) {
            activity.showEventsView();
            activity.reloadEvents();
        } else {
            activity.hidePtzView();
        }
    }
}
