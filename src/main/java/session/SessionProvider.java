/*
 * Sends the install steps' GET requests to the account server. Each request carries the cloud ID
 * and the session token as URL-encoded query parameters, and the JSON reply is parsed. findDevice
 * wraps the reply in a CaLink with the configured IoT endpoint, and pair also asks the session to
 * fetch devices again. Any failure reaches the caller as null.
 */
package session;

import com.pelvilor.manythingviewer.Classes.iot.model.CaLink;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

import ka.AppSession;
import ka.HttpClient;

/**
 * The install steps' calls to the account server with the session's token. A refused token ends
 * the session: the user has to log in again (AppSession.loginRequired).
 */
public class SessionProvider {
    public final AppSession session;

    public SessionProvider(AppSession session) {
        this.session = session;
    }

    /** The IoT endpoint: the iotEndpoint setting. */
    public String iotEndpoint() {
        // The stored setting wins; the string resource is used only when the key is absent.
        return session.prefs.getString("iotEndpoint", PelvilorApplication.getContext().getString(R.string.iot_endpoint));
    }

    /** The device with this cloud ID and its cloud link; null when there is none (or the call failed). */
    public CaLink findDevice(String cloudId) {
        JSONObject json = get("/install/device", cloudId);
        return json == null ? null : new CaLink(iotEndpoint(), cloudId, json);
    }

    /** Adds the device to the account's cameras; the names of the cameras added, null on failure. */
    public JSONArray pair(String cloudId) {
        JSONObject json = get("/install/pair", cloudId);
        if (json == null) return null;
        // Runs only after a successful reply, so a failed pairing leaves the session's devices as
        // they were.
        session.fetchDevices();
        return json.optJSONArray("devices");
    }

    private JSONObject get(String path, String cloudId) {
        try {
            // Both values are URL-encoded, so characters such as & or spaces in an ID cannot break
            // the query string.
            HttpClient.UploadResult result = HttpClient.request(session.serverUrl + path + "?cloudId=" + URLEncoder.encode(cloudId, "UTF-8")
                    + "&token=" + URLEncoder.encode(String.valueOf(session.token), "UTF-8"), "GET", null, null, null);
            // A 401 marks the session expired and needing login, and then still falls through to
            // the ok check below.
            if (result.code == 401) {
                session.sessionExpired = true;
                session.loginRequired = true;
            }
            return result.ok ? new JSONObject(result.body) : null;
        } catch (java.io.UnsupportedEncodingException | JSONException e) {
            return null;
        }
    }
}
