/*
 * Sets the status label from the text given at construction, once run on the UI thread.
 */
package u8;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/** Shows the recording status ("Camera off", "Recording video" ...). */
public class StatusTextUpdater implements Runnable {

    public final ActivityCamera camera;
    public final String text;

    public StatusTextUpdater(ActivityCamera camera, String text) {
        this.camera = camera;
        this.text = text;
    }

    @Override
    public void run() {
        // Stored statically first, so the last status outlives this one view update.
        ActivityCamera.lastStatusText = text;
        camera.recordingModeText.setText(text);
    }
}
