/*
 * Wizard step for adding a camera by host name or address. The static add method, which
 * AddIpFragment also uses, builds a camera record from the address and reports it to the host
 * activity as found and ticked.
 */
package r9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvilor.manythingviewer.R;

import org.json.JSONObject;

import java.util.HashMap;

import cameras.CloudAdapter;
import k9.WizardFragment;
import p9.DiscoveryThread;
import s9.ScanCallbacks;

/** A camera by its host name or address, ticked for install. */
public class ManualCameraFragment extends WizardFragment {
    public EditText addressField;

    public interface ManualCameraListener {
    }

    /** Reports the camera at the address to the wizard as found (channel 1). */
    public static void add(WizardFragment step, String address) {
        HashMap<String, Object> json = new HashMap<>();
        json.put("hostname", address);
        json.put("ipv4", address);
        json.put("channel", "1");
        CloudAdapter camera = DiscoveryThread.parse(new JSONObject(json), address);
        // Marked selected so the camera starts ticked. The host activity must implement
        // ScanCallbacks, or the cast that follows fails.
        camera.selected = true;
        ((ScanCallbacks) step.requireActivity()).onCameraFound(camera);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_manual_camera));
        addressField = show(view, R.id.ca_step_input);
        button(view, R.id.ca_step_first, R.string.ca_add, v -> {
            add(this, addressField.getText().toString().trim());
            host().showCameraSelectRetry();
        });
        return view;
    }
}
