package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * The "Events" link under an open panel: back to the event list (case 0: the camera screen).
 */
public class EventButtonClickListener implements View.OnClickListener {
    public final int type;
    public final ActivityCoverFlowStream activity;

    public EventButtonClickListener(int type, ActivityCoverFlowStream activity) {
        this.type = type;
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
