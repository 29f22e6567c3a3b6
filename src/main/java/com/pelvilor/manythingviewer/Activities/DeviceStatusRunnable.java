/*
 * Refreshes the battery and power indicators of the camera screen from the current camera's status
 * fields, and says whether the screen is in portrait.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.res.Configuration;
import android.graphics.Color;

import eb.AppUtils;
import k9.HomeActivity;
import ka.CameraSettings;

/**
 * A new status of the camera: its battery and power (shown in portrait).
 */
public class DeviceStatusRunnable implements Runnable {
    public final ActivityCoverFlowStream activity;

    public DeviceStatusRunnable(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CameraSettings device = HomeActivity.currentDevice;
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // The values are read when the runnable runs, not when it was posted, so it shows the
        // newest status.
        AppUtils.showBatteryStatus(activity, activity.plugIcon, activity.batteryIcon, portrait, activity.batteryPercentText, Color.WHITE,
                device.batteryLevel, device.charging, device.powerSource);
    }
}
