/*
 * Click listener that shows an alert with an empty title and the localised cannot-play-video text.
 */
package handlers;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

/**
 * The warning icon: why this phone cannot play the camera's live resolution.
 */
public class WarningClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public WarningClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The text is read through AppUtils.getString with the activity as context.
        activity.showAlert(0, "", AppUtils.getString(activity, R.string.cannot_play_video));
    }
}
