package com.pelvilor.manythingrecorder.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvilor.manythingviewer.Activities.ActivityMyPlan;
import com.pelvilor.manythingviewer.R;

import ka.ConfirmDialog;

/**
 * Handles upgrade dialog choice. The button from this alert leads user to the plan page
 * so they can increase the number of cameras they may add.
 */
public final class UpgradeDialogListener implements ConfirmDialog.Callback {

    /**
     * Instance of the checker that spawned the alert
     */
    public final CameraLimitListener listener;

    /**
     * Stores the limitChecker that spawned the alert.
     * @param listener
     */
    public UpgradeDialogListener(CameraLimitListener listener) {

        // The listener supplies the activity used to open the plan page.
        this.listener = listener;
    }

    /**
     * Upon user choice, we can optionally perform an action
     * @param whichButton index of the tapped button; 0 opens the plan page
     */
    @Override
    public final void onSelect(int whichButton) {

        // only do this if button was tapped
        if(whichButton == 0) {

            // create intent to open the plan page
            Intent intentSegueSettings =
                    new Intent(listener.camera, ActivityMyPlan.class);
            Bundle bundle = new Bundle();
            // Tells the plan page the upgrade came from the local camera limit.
            bundle.putString("UpgradeReason", "camera_limit_reached_local");
            intentSegueSettings.putExtras(bundle);
            ActivityCamera camera = listener.camera;
            // Started from the camera activity so the back button returns to it.
            camera.startActivity(intentSegueSettings);

            // set the custom transitions now
            camera.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Not handled
     */
    @Override
    public final void onCancel() {}
}
