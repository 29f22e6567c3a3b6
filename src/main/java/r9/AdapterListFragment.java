/*
 * Lists the discovered adapters by label. A tap passes the adapter at that position to the host's
 * detail step.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.List;

import cameras.CloudAdapter;
import k9.WizardFragment;

/** The adapters found on the LAN; a tap shows one's details. */
public class AdapterListFragment extends WizardFragment {
    public interface AdapterListListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_adapters_found));
        final List<CloudAdapter> adapters = ((CAInstallationActivity) requireActivity()).discoveredAdapters;
        ArrayList<String> labels = new ArrayList<>();
        // labels is built in the same order as adapters, so a row's position indexes both lists.
        for (CloudAdapter adapter : adapters) labels.add(CameraSelectFragment.label(getContext(), adapter));
        ListView list = show(view, R.id.ca_step_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        // The adapters list captured when the view was built is used, even if discovery later
        // replaces the activity's list.
        list.setOnItemClickListener((parent, row, position, id) -> host().showAdapterDetail(adapters.get(position)));
        return view;
    }
}
