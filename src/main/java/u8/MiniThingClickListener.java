/*
 * Logs the button press, then starts the device list activity on top of the camera activity.
 */
package u8;

import android.content.Intent;
import android.view.View;

import a5.Analytics;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

/** The small viewer logo: opens the camera list while this camera keeps running behind it. */
public class MiniThingClickListener implements View.OnClickListener {

    public final ActivityCamera camera;

    public MiniThingClickListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onClick(View view) {
        Analytics.logButton("camera_viewer_b");
        // The camera activity is not finished, so going back from the list returns to it.
        camera.startActivity(new Intent(camera, ActivityDeviceList.class));
    }
}
