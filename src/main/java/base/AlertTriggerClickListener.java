package base;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

import java.util.ArrayList;

/** Opens the alert trigger choice (selector 1: RootScreen 1) on the alert rules screen. */
public class AlertTriggerClickListener implements View.OnClickListener {
    public final int screen;
    public final ActivitySettingsNew settings;

    public AlertTriggerClickListener(int screen, ActivitySettingsNew settings) {
        this.screen = screen;
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent().setClassName(settings, "com.pelvilor.manythingviewer.Activities.AlertRules.AlertRulesActivity");
        settings.startActivity(intent.putExtra("RootScreen", screen).putParcelableArrayListExtra("RuleList", new ArrayList<Parcelable>()));
    }
}
