/*
 * Thread that builds the clip's video address, then posts to the UI thread, where the video view
 * may be touched, to set the video and start it.
 */
package helpers;

import android.net.Uri;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

import k9.HomeActivity;
import ka.AppSession;

/** Starts the current clip's video from the clip CDN, unless playback was stopped meanwhile. */
public final class PlaybackThread extends Thread {
    public final ActivityPublicClipFlow flow;

    public PlaybackThread(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public void run() {
        // E.g. clip ID abc gives the session's CDN base followed by /clips/abc/clip.mp4.
        final Uri uri = Uri.parse(AppSession.instance.clipCdn + "/clips/" + HomeActivity.currentClip.clipId + "/clip.mp4");
        flow.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread right before playing, so a stop made in the meantime
                // wins.
                if (!flow.playbackRequested) return;
                flow.videoView.setVideoURI(uri);
                flow.videoView.start();
            }
        });
    }
}
