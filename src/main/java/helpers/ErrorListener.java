/*
 * MediaPlayer error listener that calls stopPlayback with false; returning true marks the error as
 * handled, so the player does not go on to call its completion listener.
 */
package helpers;

import android.media.MediaPlayer;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** The clip video cannot play: the screen goes back to the picture and its play button. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final ActivityPublicClipFlow flow;

    public ErrorListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        flow.stopPlayback(false);
        return true;
    }
}
