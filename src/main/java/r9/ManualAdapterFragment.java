/*
 * Wizard step offering three ways on after the cloud ID was not found. The user can re-enter the
 * ID through host().showCloudLogin(), open the network setup help, or show the list of adapters
 * found through the activity's showFragment.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.R;

import k9.HomeActivity;
import k9.WizardFragment;

/** No adapter with the cloud ID given answered on the LAN: try again, or help with the network. */
public class ManualAdapterFragment extends WizardFragment {
    public interface ManualAdapterListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_adapter_not_found));
        button(view, R.id.ca_step_first, R.string.ca_try_again, v -> host().showCloudLogin());
        button(view, R.id.ca_step_second, R.string.ca_network_help, v -> host().showNetworkSetup());
        button(view, R.id.ca_step_third, R.string.ca_adapters_found, v -> ((HomeActivity) requireActivity()).showFragment(new AdapterListFragment()));
        return view;
    }
}
