/*
 * Switch settings row (type 1) bound to key analytics_enabled with no option lists. It is built
 * through ActivitySettingsNew's inner SettingItem constructor, called on the settings instance.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

/** Analytics on or off: the camera parameter analytics_enabled. */
public class AnalyticsRow extends ActivitySettingsNew.SettingItem {
    public AnalyticsRow(ActivitySettingsNew settings) {
        settings.super(settings.getString(R.string.analytics), 1, "analytics_enabled", null, null, 0);
    }
}
