/*
 * Both dialog outcomes do nothing: picking any button or cancelling leaves the camera activity and
 * its recording untouched.
 */
package u8;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import ka.ConfirmDialog;

/**
 * The crash-protection notice after an automatic restart only informs; recording goes on.
 */
public class CrashProtectionDialogListener implements ConfirmDialog.Callback {

    public final ActivityCamera camera;

    public CrashProtectionDialogListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onSelect(int which) {
    }

    @Override
    public void onCancel() {
    }
}
