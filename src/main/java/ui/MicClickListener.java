/*
 * Toggles the talk panel from the mic icon, asking for the first listed permission only when it is
 * not yet held.
 */
package ui;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * The mic icon: closes an open talk panel; else opens it once the microphone may be used
 * (permission request 0).
 */
public class MicClickListener implements View.OnClickListener {
    public final ActivityCoverFlowStream activity;

    public MicClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.talkBackLayout.getVisibility() == View.VISIBLE) {
            activity.hideTalkbackView();
        } else if (ContextCompat.checkSelfPermission(activity, activity.permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // When permission is already held, the result handler is called directly with a
            // granted result, so both paths open the panel through the same code.
            activity.onRequestPermissionsResult(0, activity.permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            // Request code 0 sends the system's answer to that same handler.
            ActivityCompat.requestPermissions(activity, activity.permissions, 0);
        }
    }
}
