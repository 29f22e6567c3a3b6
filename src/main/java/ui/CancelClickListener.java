package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * Clears the picked labels and shows the events without that filter (case 0: the camera screen).
 */
public class CancelClickListener implements View.OnClickListener {
    public final int type;
    public final ActivityCoverFlowStream activity;

    public CancelClickListener(int type, ActivityCoverFlowStream activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.clearRekogSelection();
        activity.refreshRekogLabels();
        activity.reloadEvents();
    }
}
