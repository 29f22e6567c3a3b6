/*
 * Receives the result of the alert schedule request started by SchedulingClickListener and acts on
 * the settings activity that listener holds. When schedules load, it hides the waiting alert and
 * opens the day scheduling screen for alerts; on error it shows the message. Saved, deleted and
 * cancelled results do nothing.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;

import com.pelvilor.manythingviewer.Activities.Scheduling.DaySchedulingActivity;
import com.pelvilor.manythingviewer.R;

import java.util.HashMap;

import scheduling.ScheduleCategory;
import scheduling.SchedulingListener;

public final class SchedulingCallback implements SchedulingListener {

    public final SchedulingClickListener clickListener;
    public SchedulingCallback(SchedulingClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onSchedulesLoaded(HashMap map) {
        ActivitySettingsNew settings = clickListener.settings;
        // Hides the alert that the click listener showed before starting the request.
        settings.hideAlert();
        // The loaded map is not passed on; the day screen gets only the alerts category.
        settings.startActivity(new Intent(settings, DaySchedulingActivity.class).putExtra("categoryFilterKey", ScheduleCategory.CATEGORY_FILTER_ALERTS));
    }

    @Override
    public final void onScheduleSaved() {

    }

    @Override
    public final void onError(String s) {
        ActivitySettingsNew settings = clickListener.settings;
        settings.showAlert(0, settings.getString(R.string.error), s);
    }

    @Override
    public final void onScheduleDeleted() {

    }

    @Override
    public final void onCancelled() {

    }
}
