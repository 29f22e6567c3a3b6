/*
 * Handles a media player error on the event screen by stopping playback and showing a localized
 * error alert, type 4.
 */
package k9;

import android.media.MediaPlayer;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.R;

import eb.AppUtils;

/**
 * The event video could not be played: playback stops and the user is told.
 */
public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final ActivityEventFlow flow;

    public PlaybackErrorListener(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The reason passed on carries the player's extra code, e.g. "error -1004".
        flow.stopPlayback("error " + extra, true);
        flow.showAlert(4, AppUtils.getLocalizedString(flow, R.string.error), AppUtils.getLocalizedString(flow, R.string.event_video_failed));
        // Returning true marks the error as handled, so the player does not go on to call its
        // completion listener.
        return true;
    }
}
