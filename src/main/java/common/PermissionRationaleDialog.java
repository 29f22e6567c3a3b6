/*
 * A callback for a confirm dialog. When the first choice is picked, it opens the system details
 * page for this app's own package, where permissions can be granted by hand.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ka.ConfirmDialog;

/**
 * Answer to "permissions required" after the system stopped asking: OK opens the app's settings.
 */
public final class PermissionRationaleDialog implements ConfirmDialog.Callback {

    public final Activity activity;

    public PermissionRationaleDialog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelect(int which) {
        // Index 0 is the confirming choice; any other index does nothing here.
        if (which == 0) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }
}
