/*
 * Mirrors player status on the tile. Playing hides the loader and the preview; any other status
 * marks the controller closed and posts the preview back. Received frames are ignored.
 */
package tutorial;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.InstallerScreens.MediaPlayerViewImpl;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;

/** Player status of a tile: playing hides the loader; stopped or failed shows the preview again. */
public class TutorialPlayerCallback implements MediaPlayer.MediaPlayerCallback {
    public final TutorialVideoController controller;

    public TutorialPlayerCallback(TutorialVideoController controller) {
        this.controller = controller;
    }

    @Override
    public int Status(int status) {
        // The controller's view must be a MediaPlayerViewImpl; any other TutorialVideoView fails
        // this cast.
        final MediaPlayerViewImpl view = (MediaPlayerViewImpl) controller.view;
        if (status == MediaPlayer.STATUS_PLAYING) {
            // View changes go through post, so they run on the view's UI thread.
            view.post(() -> {
                view.progressBar.setVisibility(View.GONE);
                view.previewImage.setVisibility(View.GONE);
            });
        } else {
            // Every status other than playing resets opened, so TutorialFragment.onPageChanged
            // will not close the player again.
            controller.opened = false;
            view.post(new ShowPreviewRunnable(view));
        }
        return 0;
    }

    @Override
    public int OnReceiveData(ByteBuffer buffer, int size, long pts) {
        return 0;
    }
}
