/*
 * Runs off the UI thread and probes every address in the configured scan range with GET
 * /ca/properties. It keeps each reply that parses as an adapter and hands the full list to the
 * activity on the UI thread. An address that fails or gives bad JSON is skipped.
 */
package p9;

import android.preference.PreferenceManager;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import cameras.CameraScanner;
import cameras.CloudAdapter;

/**
 * Looks for cloud adapters on the LAN: asks each address of the scan range (the "cameraScanRange" setting, as for
 * CameraScanner) for the adapter's properties, and hands the adapters that answered to the wizard.
 */
public class DiscoveryThread extends Thread {
    public final CAInstallationActivity activity;

    public DiscoveryThread(CAInstallationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The saved setting wins. Without it, the system property of the same name is used, and
        // then an empty range.
        String range = PreferenceManager.getDefaultSharedPreferences(activity).getString("cameraScanRange", System.getProperty("cameraScanRange", ""));
        final ArrayList<CloudAdapter> adapters = new ArrayList<>();
        // Addresses are probed one at a time, so a full scan takes as long as all the timeouts
        // added together.
        for (String address : CameraScanner.addresses(range)) {
            try {
                // The adapter's address is the one probed, not one reported in the JSON.
                adapters.add(parse(new JSONObject(CameraScanner.get("http://" + address + "/ca/properties")), address));
            } catch (Exception e) {
                // no adapter answers at this address
            }
        }
        // setDiscoveredAdapters is called even with an empty list, so the wizard always learns the
        // scan finished.
        activity.runOnUiThread(() -> activity.setDiscoveredAdapters(adapters));
    }

    /** An adapter (at the address it answered on) or a camera it reported (at its own address). */
    public static CloudAdapter parse(JSONObject json, String address) {
        CloudAdapter found = new CloudAdapter();
        // optString gives an empty string, never null, for a missing key, so every text field is
        // set.
        found.hostname = json.optString("hostname");
        found.channel = json.optString("channel");
        found.manufacturer = json.optString("manufacturer");
        found.model = json.optString("model");
        found.serial = json.optString("serial");
        found.ipAddress = address;
        found.ipv6Address = json.optString("ipv6");
        JSONObject properties = json.optJSONObject("properties");
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                found.properties.put(key, properties.opt(key));
            }
        }
        // The whole reply is kept. CameraRebootFragment later sends it to the server as the
        // camera's record.
        found.details = json;
        return found;
    }
}
