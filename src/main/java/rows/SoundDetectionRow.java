/*
 * Switch settings row (type 1) bound to key enableSoundDetection with no option lists. It is built
 * through ActivitySettingsNew's inner SettingItem constructor, called on the settings instance.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** An IP camera's sound detection on or off. */
public class SoundDetectionRow extends ActivitySettingsNew.SettingItem {
    public SoundDetectionRow(ActivitySettingsNew settings) {
        settings.super(settings.getString(R.string.enable_sound_detection), 1, "enableSoundDetection", null, null, 0);
    }
}
