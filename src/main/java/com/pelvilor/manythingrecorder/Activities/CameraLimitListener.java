package com.pelvilor.manythingrecorder.Activities;

import a5.Analytics;

import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

import v8.AccountChecker;

/**
 * Stores reference to the activity that spawned an upgrade alert, so user may be sent to the
 * account page following user choice.
 */
public final class CameraLimitListener implements AccountChecker.Listener {

    /**
     * Stores instance of the activity
     */
    public final ActivityCamera camera;

    /**
     * Stores the activity that spawns the upgrade alert.
     *
     * @param camera is the current camera activity
     */
    public CameraLimitListener(ActivityCamera camera) {

        // Dialogs and navigation are raised from this activity.
        this.camera = camera;
    }

    /**
     * Stops recording and offers an upgrade when the camera limit is reached.
     *
     * @param newLimit true if the camera limit is reached
     */
    @Override
    public final void onLimitCheck(boolean newLimit) {

        // limit reached while recording
        if (newLimit == true && ActivityCamera.recordingActive) {

            // stop recording
            camera.toggleRecording(1);

            // let analytics know
            Analytics.logPopup("camera_limit_reached_p");

            // display message
            camera.showMessageWithAction(AppUtils.getLocalizedString(camera, R.string.camera_limit_reached),
                    AppUtils.getLocalizedString(camera, R.string.change_plan_contact_installer),
                    1,
                    new UpgradeDialogListener(this));
        }
    }

    /**
     * Check errors are ignored, and recording carries on.
     */
    @Override
    public final void onLimitError() {}
}
