/*
 * When a settings reload finishes, refreshes the PTZ and talkback buttons from the new settings.
 */
package ui;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import ka.SettingsDialogFragmentHolder;

/**
 * The camera's settings are in: the PTZ and talk buttons follow them.
 */
public class SettingsCallback implements SettingsDialogFragmentHolder.Listener {
    public final ActivityCoverFlowStream activity;

    public SettingsCallback(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onSettingsReloaded() {
        activity.updatePtzButton();
        activity.updateTalkbackButton();
    }
}
