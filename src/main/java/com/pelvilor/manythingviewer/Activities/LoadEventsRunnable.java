/*
 * Redraws the camera screen's events list from the current camera's events; it is posted around an
 * event load.
 */
package com.pelvilor.manythingviewer.Activities;

import eb.AppUtils;
import k9.HomeActivity;

/**
 * Around a load of the events: the list shows the camera's events as they are (none while loading).
 */
public class LoadEventsRunnable implements Runnable {
    public final ActivityCoverFlowStream.LoadEventsTask task;

    public LoadEventsRunnable(ActivityCoverFlowStream.LoadEventsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The activity is taken from the task at run time.
        ActivityCoverFlowStream activity = task.activity();
        // Shows the current camera's events at the moment of running, whatever they are, none
        // included.
        AppUtils.showEvents(activity, activity.events, HomeActivity.currentDevice.events, activity.eventAdapter, activity.eventsRecycler);
    }
}
