/*
 * Reverse of ShowLoadingRunnable: it restores the preview and play button and hides the progress
 * bar. TutorialPlayerCallback posts it whenever the player is not playing.
 */
package tutorial;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.InstallerScreens.MediaPlayerViewImpl;

/** The tile at rest: the preview image with its play button. */
public class ShowPreviewRunnable implements Runnable {
    public final MediaPlayerViewImpl view;

    public ShowPreviewRunnable(MediaPlayerViewImpl view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.previewImage.setVisibility(View.VISIBLE);
        view.playButton.setVisibility(View.VISIBLE);
        view.progressBar.setVisibility(View.GONE);
    }
}
