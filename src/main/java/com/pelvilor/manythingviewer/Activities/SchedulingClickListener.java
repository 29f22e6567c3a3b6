/*
 * On a tap, shows alert 3 with empty texts, then runs a ScheduleRequest for the current device's
 * alerts category; SchedulingCallback handles the result.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import k9.HomeActivity;
import scheduling.ScheduleCategory;
import scheduling.ScheduleRequest;

public final class SchedulingClickListener implements View.OnClickListener {
    public final ActivitySettingsNew settings;
    public SchedulingClickListener(ActivitySettingsNew settingsNew) {
        this.settings = settingsNew;
    }

    @Override
    public final void onClick(View v) {
        settings.showAlert(3, "", "");
        new ScheduleRequest(new SchedulingCallback(this), HomeActivity.currentDevice, ScheduleCategory.CATEGORY_FILTER_ALERTS).execute();
    }
}
