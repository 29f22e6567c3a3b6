/*
 * Relays a proxy failure from the proxy's thread to the UI thread. There the event flow stops
 * playback, with "proxy: " put before the reason and true passed along.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

/**
 * Hears the local video proxy: when the camera's server could not give the video, playback stops.
 */
public class ServerListener {
    public final ActivityEventFlow flow;

    public ServerListener(ActivityEventFlow flow) {
        this.flow = flow;
    }

    // Called on the proxy's thread.
    public void onFailure(final String reason) {
        flow.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flow.stopPlayback("proxy: " + reason, true);
            }
        });
    }
}
