/*
 * Tap handler that opens the alert rules screen at the root screen given at construction, passing
 * an empty rule list.
 */
package base;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.AlertRules.AlertRulesActivity;

import java.util.ArrayList;

/** Opens the camera's alert rules (selector 0: RootScreen 0, the rule list) on the alert rules screen. */
public class AlertRulesClickListener implements View.OnClickListener {
    public final int screen;
    public final ActivitySettingsNew settings;

    public AlertRulesClickListener(int screen, ActivitySettingsNew settings) {
        this.screen = screen;
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(settings, AlertRulesActivity.class);
        // RuleList is passed as a new empty list on every tap, and RootScreen carries the code
        // given to the constructor.
        settings.startActivity(intent.putExtra("RootScreen", screen).putParcelableArrayListExtra("RuleList", new ArrayList<Parcelable>()));
    }
}
