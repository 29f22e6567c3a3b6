/*
 * Wizard step shown once the adapter is known. It fills its text with the compatible recorder
 * makes and camera makes from the activity's compatibleDevices, which must be set. The user then
 * chooses the recorder path or the cameras path.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;

import k9.WizardFragment;

/** The adapter was found: does it connect a recorder or cameras? Names the compatible makes. */
public class InstallTypeFragment extends WizardFragment {
    public interface InstallTypeListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CAInstallationActivity wizard = (CAInstallationActivity) requireActivity();
        View view = step(inflater, container, getString(R.string.ca_install_type,
                names(wizard.compatibleDevices.optJSONArray("recorders")), names(wizard.compatibleDevices.optJSONArray("cameras"))));
        button(view, R.id.ca_step_first, R.string.ca_recorder, v -> host().showCameraSelectStep());
        button(view, R.id.ca_step_second, R.string.ca_cameras, v -> host().showAccessoryStep());
        return view;
    }

    /**
     * Joins the entries with commas, so ["A","B"] gives "A, B". A missing array gives an empty
     * string, because optJSONArray returns null and the loop never runs.
     */
    private static String names(JSONArray makes) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; makes != null && i < makes.length(); i++) names.append(i > 0 ? ", " : "").append(makes.optString(i));
        return names.toString();
    }
}
