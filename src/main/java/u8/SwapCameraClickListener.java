/*
 * Logs the press and inverts the stored FrontFacingCamera flag, then has the activity handle that
 * key.
 */
package u8;

import android.view.View;

import a5.Analytics;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import eb.AppUtils;

/** Swap button: flips the FrontFacingCamera setting; applying it switches the camera. */
public class SwapCameraClickListener implements View.OnClickListener {

    public final ActivityCamera camera;

    public SwapCameraClickListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onClick(View view) {
        Analytics.logButton("camera_swap_b");
        boolean front = AppUtils.getBoolean(camera.preferences, "FrontFacingCamera");
        // commit is synchronous, so the new value is already stored when handlePermissions runs.
        camera.preferencesEditor.putBoolean("FrontFacingCamera", !front).commit();
        camera.handlePermissions(new String[]{"FrontFacingCamera"});
    }
}
