/*
 * Polls the server for device events and turns each one into a call on the device list screen.
 * Events that name a device are matched by id against the session's known devices. Updates change
 * the stored CameraSettings in place before the screen hears of them. Any failure ends the pass
 * quietly, and the screen is flagged for a redraw either way.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import io.reactivex.rxjava3.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ka.AppSession;
import ka.CameraSettings;
import ka.HttpClient;

/** Device list, every 30 s after a load: fetches the account's device events and hands each to the list. */
public final class DeviceEventPoller implements Consumer<Long> {
    public final ActivityDeviceList activity;

    public DeviceEventPoller(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Long tick) {
        AppSession session = AppSession.instance;
        try {
            // The token goes in the query string; a reply that is not a JSON array ends the pass
            // in the catch.
            JSONArray events = new JSONArray(HttpClient.request(session.serverUrl + "/devices/events?token=" + session.token, "GET", null));
            // An exception on one event also skips every later event of the same reply.
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject info = event.optJSONObject("device");
                CameraSettings device = null;
                // A missing "device" object or an id with no match leaves device null; with
                // duplicate ids the last match wins.
                for (CameraSettings d : session.allDevices) if (info != null && info.optString("id").equals(d.id)) device = d;
                // Unknown types are ignored, and "removed" or "updated" events for unknown devices
                // are dropped.
                switch (event.getString("type")) {
                    case "removed": if (device != null) activity.onDeviceRemoved(device); break;
                    case "updated":
                        if (device == null) break;
                        // Missing fields keep the current value: {"name":"Porch"} renames the
                        // device and leaves its status as it was.
                        device.status = info.optInt("status", device.status);
                        device.name = info.optString("name", device.name);
                        activity.onDeviceUpdated(device);
                        break;
                    case "connected": activity.onConnected(); break;
                    case "disconnected": activity.onDisconnected(); break;
                    // The session's device list is reloaded before the screen is told, so the
                    // screen reads the new list.
                    case "devicesChanged": session.reloadDevices(); activity.onDevicesChanged(); break;
                    case "hdmiOutput": activity.onHdmiOutputChanged(event.optBoolean("enabled")); break;
                    case "hdmiError": activity.onHdmiError(); break;
                }
            }
        } catch (Exception e) {
            // The next tick asks again
        }
        // Redraws the rows, so the snapshots fetched meanwhile show
        activity.refreshPending = true;
    }
}
