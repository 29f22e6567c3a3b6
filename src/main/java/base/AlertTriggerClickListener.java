/*
 * Behaves exactly like its parent; only the screen code it is given decides what opens.
 */
package base;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

/** Opens the alert trigger choice (selector 1: RootScreen 1) on the alert rules screen. */
public class AlertTriggerClickListener extends AlertRulesClickListener {

    public AlertTriggerClickListener(int screen, ActivitySettingsNew settings) {
        super(screen, settings);
    }
}
