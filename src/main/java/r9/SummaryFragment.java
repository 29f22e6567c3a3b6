/*
 * Final wizard step: it shows the installed adapter's cloud ID and hostname above a list of its
 * cameras, labelled as in the selection step. Done finishes the whole activity, while Add more
 * starts camera discovery again.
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
import java.util.List;

import cameras.CloudAdapter;
import k9.WizardFragment;

/** The adapter installed and its cameras. */
public class SummaryFragment extends WizardFragment {
    /**
     * Both fields must be set before the view is created; a null cloudAdapter or cameras throws in
     * onCreateView.
     */
    public CloudAdapter cloudAdapter;
    public List<CloudAdapter> cameras;

    @Override
    public int getBackBehavior() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_summary, cloudAdapter.cloudId, cloudAdapter.hostname));
        ArrayList<String> rows = new ArrayList<>();
        for (CloudAdapter camera : cameras) rows.add(CameraSelectFragment.label(getContext(), camera));
        ListView list = show(view, R.id.ca_step_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        button(view, R.id.ca_step_first, R.string.done, v -> requireActivity().finish());
        button(view, R.id.ca_step_second, R.string.ca_add_more, v -> host().startCameraDiscovery());
        return view;
    }
}
