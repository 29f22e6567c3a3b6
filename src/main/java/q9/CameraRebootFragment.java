/*
 * Runs the last install step on a background thread. It records the adapter and the chosen cameras
 * on the server, asks the adapter to reboot, and polls it until its properties report "online".
 * The result is posted back to the main thread, which moves on to the summary or shows the failure
 * text and the retry button.
 */
package q9;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import cameras.CameraScanner;
import cameras.CloudAdapter;
import k9.WizardFragment;
import ka.AppSession;
import ka.HttpClient;

/**
 * Installs the chosen cameras: the cloud records the adapter and its cameras for this account, the adapter reboots,
 * and once it answers online again the summary follows. On failure the retry button shows.
 */
public class CameraRebootFragment extends WizardFragment {
    public CloudAdapter cloudAdapter;
    public View progress, retry;
    public TextView text;
    /**
     * Stops a recreated view from starting a second install while one is running.
     */
    private boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface CameraRebootListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_rebooting));
        text = view.findViewById(R.id.ca_step_text);
        progress = show(view, R.id.ca_step_progress);
        retry = view.findViewById(R.id.ca_step_retry);
        // The work starts only on the first onCreateView; a later view of the same fragment just
        // shows the screen.
        if (!started) start();
        return view;
    }

    private void start() {
        started = true;
        // The list is read on the main thread before the worker starts, so the worker does not
        // touch the activity.
        final List<CloudAdapter> cameras = ((CAInstallationActivity) requireActivity()).selectedCameras;
        new Thread(() -> {
            final boolean installed = install(cameras);
            handler.post(() -> {
                // The fragment may have been detached during the wait. Touching its views or host
                // then would fail, so the result is dropped.
                if (!isAdded()) return;
                if (installed) {
                    host().showSummaryStep();
                } else {
                    text.setText(R.string.ca_reboot_failed);
                    progress.setVisibility(View.GONE);
                    retry.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    /**
     * Returns true only when all three steps succeed: recording the adapter and cameras on the
     * server, the reboot request, and an online status.
     */
    private boolean install(List<CloudAdapter> cameras) {
        try {
            JSONArray chosen = new JSONArray();
            // Each camera is sent as the full JSON its discovery reply gave.
            for (CloudAdapter camera : cameras) chosen.put(camera.details);
            JSONObject record = new JSONObject().put("cloudId", cloudAdapter.cloudId).put("hostname", cloudAdapter.hostname)
                    .put("cameras", chosen);
            AppSession session = AppSession.instance;
            // The server record comes first, so a rejected record never reboots the adapter.
            if (!HttpClient.request(session.serverUrl + "/cloudadapter?token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8"),
                    "POST", record, null, "application/json").ok) return false;
            String adapter = "http://" + cloudAdapter.ipAddress + "/ca/";
            // Any failure before the reboot was accepted returns false at once, and the retry
            // button shows.
            if (!HttpClient.request(adapter + "reboot", "POST", "", null, null).ok) return false;
            // 120 polls 500 ms apart give the adapter about 60 seconds, plus request time, to come
            // back.
            for (int wait = 0; wait < 120; wait++) {
                Thread.sleep(500);
                try {
                    JSONObject properties = new JSONObject(CameraScanner.get(adapter + "properties")).getJSONObject("properties");
                    // An answer that is not "online" counts as not back yet. Failed or unparsable
                    // requests are caught below and also just wait for the next poll.
                    if (!"online".equals(properties.optString("status"))) continue;
                    for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        cloudAdapter.properties.put(key, properties.opt(key));
                    }
                    // The fresh properties are merged into cloudAdapter before success is
                    // reported, so the summary sees them.
                    return true;
                } catch (Exception e) {
                    // not back yet
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
