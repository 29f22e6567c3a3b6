/*
 * A Runnable, so it can be posted to the UI thread; it only shows the camera's progress bar.
 */
package u8;

import android.view.View;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

public class ShowProgressTask implements Runnable {

    public final ActivityCamera camera;

    public ShowProgressTask(ActivityCamera camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        camera.progressBar.setVisibility(View.VISIBLE);
    }
}
