/*
 * Deletes one event on the camera's server. run is called on the UI thread; it hides the overlay
 * and starts a worker thread that sends a GET with the session token both in the query and in an
 * x-token header. The reply's ok flag goes back through runOnUiThread to deleted, so the shared
 * event list and the activity are only touched on the UI thread.
 */
package eb;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;
import com.pelvilor.manythingviewer.R;

import java.util.HashMap;

import ka.AlertEvent;
import ka.AppSession;
import ka.CameraSettings;
import ka.HttpClient;

/**
 * Deletes an event on the camera's recording server (off the UI thread). Once the server agrees, the event
 * leaves the camera's events and, with closeScreen, the event screen closes back to the list; on a failure the
 * user is told and nothing changes.
 */
public class DeleteEventRunnable implements Runnable {
    public final ActivityEventFlow flow;
    public final long alertId;
    public final CameraSettings camera;
    public final boolean closeScreen;

    public DeleteEventRunnable(ActivityEventFlow flow, long alertId, CameraSettings camera, boolean closeScreen) {
        this.flow = flow;
        this.alertId = alertId;
        this.camera = camera;
        this.closeScreen = closeScreen;
    }

    @Override
    public void run() {
        // The overlay is hidden before the request starts, so it stays hidden whether the delete
        // succeeds or fails.
        if (flow.transparentOverlay != null) flow.transparentOverlay.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = AppSession.instance.token;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-token", token);
                HttpClient.UploadResult result = HttpClient.request(camera.serverUrl + "/alert/delete?uid=" + camera.uid
                        + "&alertid=" + alertId + "&token=" + token, "GET", null, headers, null);
                final boolean deleted = result.ok;
                flow.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleted(deleted);
                    }
                });
            }
        }).start();
    }

    public void deleted(boolean deleted) {
        if (!deleted) {
            flow.showAlert(4, AppUtils.getLocalizedString(flow, R.string.error), AppUtils.getLocalizedString(flow, R.string.event_delete_failed));
            return;
        }
        // Walks backwards so removing at i does not shift the items still to visit; every event
        // with this alertId goes, duplicates included.
        for (int i = camera.events.size() - 1; i >= 0; i--) {
            AlertEvent event = camera.events.get(i);
            if (event.alertId == alertId) camera.events.remove(i);
        }
        // A failure has already returned above, so the screen only closes after the server
        // confirms.
        if (closeScreen) flow.finish();
    }
}
