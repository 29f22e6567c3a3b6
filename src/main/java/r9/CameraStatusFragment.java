/*
 * Read-only wizard step that lists every camera in host().getAdaptersByKey(), labelled as in the
 * selection step and marked when its selected flag is set. Its buttons lead back to the selection
 * step, to adding a recorder by IP, or to entering a camera by hand.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import cameras.CloudAdapter;
import k9.HomeActivity;
import k9.WizardFragment;

/** Every camera found so far and whether it is ticked; more can be added by address or name. */
public class CameraStatusFragment extends WizardFragment {
    public interface CameraStatusListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_camera_status));
        ArrayList<String> rows = new ArrayList<>();
        for (Object found : host().getAdaptersByKey().values()) {
            CloudAdapter camera = (CloudAdapter) found;
            // A ticked camera gets its usual label followed by a space and a check mark, while an
            // unticked one gets the label alone.
            rows.add(CameraSelectFragment.label(getContext(), camera) + (camera.selected ? " ✓" : ""));
        }
        ListView list = show(view, R.id.ca_step_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        button(view, R.id.ca_step_first, R.string.ca_back_to_cameras, v -> host().showCameraSelectRetry());
        button(view, R.id.ca_step_second, R.string.ca_add_by_ip, v -> host().showAddIpStep());
        button(view, R.id.ca_step_third, R.string.ca_enter_camera, v -> ((HomeActivity) requireActivity()).showFragment(new ManualCameraFragment()));
        return view;
    }
}
