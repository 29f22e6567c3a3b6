/*
 * Reads the static recordingActive flag twice: once to pick the analytics event and once to tell
 * the toggle the current state.
 */
package u8;

import android.view.View;

import a5.Analytics;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Record button: starts recording when off, stops it when on. */
public class RecordButtonClickListener implements View.OnClickListener {

    public final ActivityCamera camera;

    public RecordButtonClickListener(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onClick(View view) {
        Analytics.logButton(ActivityCamera.recordingActive ? "camera_stop_b" : "camera_start_b");
        // Passes 1 while recording is active and 0 when it is not; toggleRecording acts on that
        // value.
        camera.toggleRecording(ActivityCamera.recordingActive ? 1 : 0);
    }
}
