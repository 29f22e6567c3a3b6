/*
 * A Runnable, so it can be posted to the UI thread: it hides the play button and shows the
 * progress bar, leaving the preview image as it is.
 */
package tutorial;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.InstallerScreens.MediaPlayerViewImpl;

/** The tile while its player opens: the loader in place of the play button. */
public class ShowLoadingRunnable implements Runnable {
    public final MediaPlayerViewImpl view;

    public ShowLoadingRunnable(MediaPlayerViewImpl view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.playButton.setVisibility(View.GONE);
        view.progressBar.setVisibility(View.VISIBLE);
    }
}
