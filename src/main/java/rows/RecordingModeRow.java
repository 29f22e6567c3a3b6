/*
 * Settings row of type 3 for key RecordOnMotionEnabled. Its choices come from
 * ActivitySettingsNew's recordingModeLabels and recordingModeValues, and it passes 6, the
 * option-list screen number in SettingsRow's scheme.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** An IP camera's recording mode: on motion or continuous. */
public class RecordingModeRow extends ActivitySettingsNew.SettingItem {
    public RecordingModeRow(ActivitySettingsNew settings) {
        settings.super(settings.getString(R.string.recording_mode), 3, "RecordOnMotionEnabled",
                ActivitySettingsNew.recordingModeLabels, ActivitySettingsNew.recordingModeValues, 6);
    }
}
