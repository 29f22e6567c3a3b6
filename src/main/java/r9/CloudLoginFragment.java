/*
 * First wizard step: it takes the cloud ID the user types and stores it in the activity's
 * pendingHostname. If discovery has already produced a list, the ID is matched against it at once.
 * Otherwise the progress step is shown, and it does the match when discovery ends.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** First step: the cloud ID printed on the adapter, looked for among the adapters found on the LAN. */
public class CloudLoginFragment extends WizardFragment {
    /**
     * When set before the view is created, this prefills the input; null leaves the input empty.
     */
    public String hostname;
    public EditText cloudIdField;

    public interface CloudLoginListener {
    }

    public interface CloudLoginCancelListener {
    }

    @Override
    public int getBackBehavior() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_enter_cloud_id));
        cloudIdField = show(view, R.id.ca_step_input);
        if (hostname != null) cloudIdField.setText(hostname);
        button(view, R.id.ca_step_first, R.string.next, v -> next());
        button(view, R.id.ca_step_second, R.string.ca_what_is_an_adapter, v -> host().showIntroStep());
        return view;
    }

    // The search of the LAN may still be running: then its progress shows, and the match follows it.
    public void next() {
        CAInstallationActivity wizard = (CAInstallationActivity) requireActivity();
        // Stored before branching, because DiscoveryProgressFragment reads pendingHostname once
        // discovery finishes.
        wizard.pendingHostname = cloudIdField.getText().toString().trim();
        // A null discoveredAdapters is taken to mean the LAN search is still running.
        if (wizard.discoveredAdapters == null) wizard.showDiscoveryProgress();
        else wizard.matchCloudAdapter(wizard.pendingHostname);
    }
}
