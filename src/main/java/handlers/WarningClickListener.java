package handlers;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

/**
 * The warning icon: why this phone cannot play the camera's live resolution (case 2: the camera screen).
 */
public class WarningClickListener implements View.OnClickListener {
    public final int type;
    public final ActivityCoverFlowStream activity;

    public WarningClickListener(int type, ActivityCoverFlowStream activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showAlert(0, "", AppUtils.getString(activity, R.string.cannot_play_video));
    }
}
