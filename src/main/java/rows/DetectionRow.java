/*
 * Switch settings row (type 1) bound to key alerts_motion_detected with no option lists. It is
 * built through ActivitySettingsNew's inner SettingItem constructor, called on the settings
 * instance.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** An IP camera's motion alerts on or off: the alert setting alerts_motion_detected. */
public class DetectionRow extends ActivitySettingsNew.SettingItem {
    public DetectionRow(ActivitySettingsNew settings) {
        settings.super(settings.getString(R.string.motion), 1, "alerts_motion_detected", null, null, 0);
    }
}
