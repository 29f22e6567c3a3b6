/*
 * Settings row built with SettingItem's title, null and listener constructor. Tapping it runs a
 * CameraScheduleClickListener bound to the settings activity.
 */
package rows;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

import base.CameraScheduleClickListener;

/** IP and hosted cameras record by their schedule: the row opens it. */
public class ScheduleRow extends ActivitySettingsNew.SettingItem {
    public ScheduleRow(ActivitySettingsNew settings) {
        settings.super(settings.getString(R.string.schedule), null, new CameraScheduleClickListener(settings));
    }
}
