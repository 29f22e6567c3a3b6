/*
 * Wizard step that lists the cameras known to the host activity as multiple-choice rows and keeps
 * each camera's selected flag in step with its tick. On a first run with an adapter picked,
 * onCreate asks that adapter over HTTP for its cameras on a background thread and hands the result
 * to the activity's onCamerasFound on the UI thread. The list itself is rebuilt from
 * host().getAdaptersByKey() on every onResume. The ticked subset goes to the host on each tap and
 * again when Next confirms.
 */
package r9;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;

import java.util.ArrayList;

import cameras.CameraScanner;
import cameras.CloudAdapter;
import k9.WizardFragment;
import p9.DiscoveryThread;

/**
 * The cameras the adapter sees on its network (it is asked for them on the first run; a repeat run lists those
 * already found); the ones ticked are installed.
 */
public class CameraSelectFragment extends WizardFragment {
    /**
     * Set before the fragment is created to skip the adapter query, so a repeat visit only shows
     * the cameras already collected.
     */
    public boolean subsequentRun;
    public ListView list;
    /**
     * Mirrors the list rows by position: row i is cameras.get(i), which both the click listener
     * and setItemChecked rely on.
     */
    public final ArrayList<CloudAdapter> cameras = new ArrayList<>();

    public interface CameraSelectListener {
    }

    public static String label(Context context, CloudAdapter camera) {
        return context.getString(R.string.ca_camera_label, camera.model, camera.hostname, camera.channel, camera.ipAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CAInstallationActivity wizard = (CAInstallationActivity) requireActivity();
        final CloudAdapter adapter = wizard.selectedAdapter;
        // With no adapter chosen there is no address to query, so nothing is fetched.
        if (subsequentRun || adapter == null) return;
        new Thread(() -> {
            ArrayList<CloudAdapter> found = new ArrayList<>();
            try {
                // The reply is a JSON array of camera objects, and each one is parsed with its own
                // ipv4 field as the address.
                JSONArray reply = new JSONArray(CameraScanner.get("http://" + adapter.ipAddress + "/ca/cameras"));
                for (int i = 0; i < reply.length(); i++) found.add(DiscoveryThread.parse(reply.getJSONObject(i), reply.getJSONObject(i).optString("ipv4")));
            } catch (Exception e) {
                // the adapter did not answer: nothing found
            }
            // Posted to the UI thread because this runs on the worker thread. It runs even when
            // the query failed, so the list handed over may be empty, or partial if parsing
            // stopped midway.
            wizard.runOnUiThread(() -> wizard.onCamerasFound(found));
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_select_cameras));
        list = show(view, R.id.ca_step_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener((parent, row, position, id) -> {
            // In multiple-choice mode the ListView has already toggled the row when this listener
            // runs, so isItemChecked gives the new state.
            cameras.get(position).selected = list.isItemChecked(position);
            host().setSelectedCameras(selected());
        });
        button(view, R.id.ca_step_first, R.string.next, v -> host().confirmSelectedCameras(selected()));
        button(view, R.id.ca_step_second, R.string.ca_add_by_ip, v -> host().restartCameraDiscovery());
        button(view, R.id.ca_step_third, R.string.ca_camera_status, v -> host().showStatusStep());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showCameras();
    }

    public void showCameras() {
        // Cleared first so that repeated resumes do not add the same cameras twice.
        cameras.clear();
        for (Object camera : host().getAdaptersByKey().values()) cameras.add((CloudAdapter) camera);
        ArrayList<String> labels = new ArrayList<>();
        for (CloudAdapter camera : cameras) labels.add(label(getContext(), camera));
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // Restores the ticks from each camera's selected flag, since a freshly set adapter starts
        // with nothing checked.
        for (int i = 0; i < cameras.size(); i++) list.setItemChecked(i, cameras.get(i).selected);
    }

    public ArrayList<CloudAdapter> selected() {
        ArrayList<CloudAdapter> selected = new ArrayList<>();
        for (CloudAdapter camera : cameras) if (camera.selected) selected.add(camera);
        return selected;
    }
}
