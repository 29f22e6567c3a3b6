/*
 * Wizard step that checks whether this device can resolve the host name in the session's server
 * URL. When an adapter was given, its label, IPv6 address and status are shown above the result.
 * The lookup runs on a background thread, and the outcome text is posted back to the TextView.
 */
package r9;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import java.net.InetAddress;

import cameras.CloudAdapter;
import k9.WizardFragment;
import ka.AppSession;

/** Whether this network resolves the cloud server's name (the adapter needs it), and the adapter's details if one was picked. */
public class DnsFragment extends WizardFragment {
    public CloudAdapter cameraAdapter;
    public TextView text;

    public interface DnsListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty when no adapter is set, so the text then holds only the DNS result.
        String details = cameraAdapter == null ? "" : CameraSelectFragment.label(getContext(), cameraAdapter) + "\n"
                + cameraAdapter.ipv6Address + "\n" + cameraAdapter.properties.get("status") + "\n\n";
        View view = step(inflater, container, details + getString(R.string.ca_dns_checking));
        text = view.findViewById(R.id.ca_step_text);
        button(view, R.id.ca_step_first, R.string.ca_check_again, v -> host().showDnsStepAgain());
        final String host = Uri.parse(AppSession.instance.serverUrl).getHost();
        // Resources are taken on the UI thread so the worker does not need the fragment, which may
        // be detached by the time the lookup ends.
        final Resources resources = getResources();
        new Thread(() -> {
            String result;
            try {
                // Any failure of getByName, such as UnknownHostException, selects the failed
                // message instead.
                result = resources.getString(R.string.ca_dns_ok, host, InetAddress.getByName(host).getHostAddress());
            } catch (Exception e) {
                result = resources.getString(R.string.ca_dns_failed, host);
            }
            final String shown = details + result;
            text.post(() -> text.setText(shown));
        }).start();
        return view;
    }
}
