/*
 * Wizard step explaining how the adapter and phone must be connected. One button asks the host to
 * check the Wi-Fi connection, and another opens the DNS check step.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** How the adapter and this phone must be connected; checks the Wi-Fi, or the DNS. */
public class NetworkSetupFragment extends WizardFragment {
    public interface NetworkSetupListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_network_setup));
        button(view, R.id.ca_step_first, R.string.ca_check_wifi, v -> host().checkWifiConnected());
        button(view, R.id.ca_step_second, R.string.ca_check_dns, v -> host().showDnsStep());
        return view;
    }
}
