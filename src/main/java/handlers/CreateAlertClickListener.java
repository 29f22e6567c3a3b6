/*
 * Click listener that logs a create_alert analytics event, then opens the alert rules screen with
 * RootScreen 1 and an empty RuleList.
 */
package handlers;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import com.pelvilor.manythingviewer.Activities.AlertRules.AlertRulesActivity;

import java.util.ArrayList;

/**
 * "Create alert" under picked labels: the camera's alert trigger screen.
 */
public class CreateAlertClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public CreateAlertClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.sendRekogAnalytics("create_alert", null);
        // The rule list starts empty, so the rules screen is handed no rules at all.
        activity.startActivity(new Intent(activity, AlertRulesActivity.class).putExtra("RootScreen", 1)
                .putParcelableArrayListExtra("RuleList", new ArrayList<Parcelable>()));
    }
}
