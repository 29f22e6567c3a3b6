/*
 * Click handler that opens the day scheduling screen from settings, passing the trigger category
 * under "categoryFilterKey" so that screen shows only trigger schedules.
 */
package base;

import android.content.Intent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.Activities.Scheduling.DaySchedulingActivity;

import scheduling.ScheduleCategory;

/** Opens the trigger type schedule. */
public class TriggerScheduleClickListener implements View.OnClickListener {
    public final ActivitySettingsNew settings;

    public TriggerScheduleClickListener(ActivitySettingsNew settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        // The settings activity is both the Intent's context and the starter, so no new-task flag
        // is needed.
        settings.startActivity(new Intent(settings, DaySchedulingActivity.class).putExtra("categoryFilterKey", ScheduleCategory.CATEGORY_FILTER_TRIGGER));
    }
}
