package handlers;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.AlertRules.AlertRulesActivity;

import java.util.ArrayList;

/**
 * "Create alert" under picked labels: the camera's alert trigger screen (case 1: the camera screen).
 */
public class CreateAlertClickListener implements View.OnClickListener {
    public final int type;
    public final ActivityCoverFlowStream activity;

    public CreateAlertClickListener(int type, ActivityCoverFlowStream activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.sendRekogAnalytics("create_alert", null);
        activity.startActivity(new Intent(activity, AlertRulesActivity.class).putExtra("RootScreen", 1)
                .putParcelableArrayListExtra("RuleList", new ArrayList<Parcelable>()));
    }
}
