/*
 * Drives the recording timer and the record button from one Runnable. show and hide set the
 * showing flag from any thread and schedule run on the UI thread. run redraws from that flag and
 * from ActivityCamera's static recording state. While both indicate recording, run reposts itself
 * to the timer view every second; otherwise it resets the display and stops reposting.
 */
package v8;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

/**
 * Record button and timer: red button and a running HH:MM:SS timer while recording.
 */
public class RecordButtonController implements Runnable {

    public final ActivityCamera camera;
    public final TextView timer;
    public final ImageView recordButton;
    public Handler handler;
    /**
     * Volatile because show and hide write it from the caller's thread while run reads it on the
     * UI thread.
     */
    public volatile boolean showing;

    public RecordButtonController(ActivityCamera camera, TextView timer, ImageView recordButton, Handler handler) {
        this.camera = camera;
        this.timer = timer;
        this.recordButton = recordButton;
        this.handler = handler;
    }

    public void show() {
        showing = true;
        camera.runOnUiThread(this);
    }

    public void hide() {
        showing = false;
        camera.runOnUiThread(this);
    }

    /** On the UI thread: draws the current state, and again each second while recording. */
    @Override
    public void run() {
        // Removing any pending repost first keeps exactly one timer loop alive, even when show is
        // called several times in a row.
        timer.removeCallbacks(this);
        if (showing && ActivityCamera.recordingActive) {
            timer.setVisibility(View.VISIBLE);
            timer.setText(ActivityCamera.formatDuration(System.currentTimeMillis() - ActivityCamera.recordingStartTime));
            recordButton.setColorFilter(Color.RED);
            timer.postDelayed(this, 1000L);
        } else {
            timer.setVisibility(View.INVISIBLE);
            timer.setText(ActivityCamera.formatDuration(0));
            recordButton.clearColorFilter();
        }
    }
}
