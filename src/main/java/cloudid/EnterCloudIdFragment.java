/*
 * Builds the step's views in bind: a text field, a spinner of the session's cloud IDs, and
 * Previous and Next buttons. The spinner's listener fires even when the same item is picked again,
 * so a repeat pick restores the field after the user has edited it. Next checks the trimmed text
 * and, if it is not blank, passes the text to the presenter; Previous runs the activity's back
 * action.
 */
package cloudid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.pelvilor.manythingviewer.Activities.NetworkAgnostic.Fragments.EnterCloudId.CustomSpinner;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import ka.AppSession;
import steps.BaseStepFragment;

/**
 * Install step: the device's cloud ID, typed or picked from the account's cloud IDs (a pick fills
 * the field, also when the same one is picked again). Previous goes back to the Wi-Fi step when
 * the navigator allows it.
 */
public class EnterCloudIdFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_enter_cloud_id;
    }

    @Override
    public void bind(View view) {
        final EditText cloudId = view.findViewById(R.id.cloud_id_input);
        // Copied once here; the adapter and the pick handler both read this copy, so a position
        // maps to the string shown.
        final ArrayList<String> known = new ArrayList<>(AppSession.instance.getCloudIds());
        CustomSpinner spinner = view.findViewById(R.id.cloud_id_spinner);
        spinner.setVisibility(known.isEmpty() ? View.GONE : View.VISIBLE);
        spinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, known));
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                cloudId.setText(known.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View previous = view.findViewById(R.id.cloud_id_previous);
        previous.setVisibility(navigator.canShowPrevious() ? View.VISIBLE : View.GONE);
        previous.setOnClickListener(v -> requireActivity().onBackPressed());
        view.findViewById(R.id.cloud_id_next).setOnClickListener(v -> {
            // Blank or whitespace-only input shows the error on the field; other input is
            // submitted as typed, untrimmed.
            if (cloudId.getText().toString().trim().isEmpty()) cloudId.setError(getString(R.string.install_enter_cloud_id));
            else presenter.submitCloudId(cloudId.getText().toString());
        });
    }
}
