/*
 * Logs the press and opens ActivitySettingsNew on top of the camera activity, which keeps running
 * beneath it.
 */
package u8;

import android.content.Intent;
import android.view.View;

import a5.Analytics;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;
import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;

/** Settings button: opens the settings screen for this camera (HomeActivity.currentDevice). */
public class SettingsClickListener implements View.OnClickListener {

    public final ActivityCamera camera;

    public SettingsClickListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onClick(View view) {
        Analytics.logButton("camera_settings_b");
        // menuScreen 0 is the same extra that the viewer's settings cog sends.
        camera.startActivity(new Intent(camera, ActivitySettingsNew.class).putExtra("menuScreen", 0));
    }
}
