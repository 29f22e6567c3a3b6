package u8;

import android.content.Intent;
import android.view.View;

import a5.Analytics;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Settings button: opens the settings screen for this camera (HomeActivity.currentDevice). */
public class SettingsClickListener implements View.OnClickListener {

    public final ActivityCamera camera;

    public SettingsClickListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onClick(View view) {
        Analytics.logButton("camera_settings_b");
        Intent intent = new Intent();
        intent.setClassName(camera, "com.pelvilor.manythingviewer.Activities.ActivitySettingsNew");
        if (intent.resolveActivity(camera.getPackageManager()) != null) {
            camera.startActivity(intent);
        }
    }
}
