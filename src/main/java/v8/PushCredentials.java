/*
 * Holds one shared set of device credentials, which refresh fills from the server's
 * pushcredentials reply using the session token. Other classes read the public fields directly:
 * StatusMonitor takes uid for its addresses and events, and the key prefix and upload signature
 * for uploads; RecordingScheduler takes the live-stream server when it starts a stream.
 */
package v8;

import org.json.JSONObject;

import java.net.URLEncoder;

import ka.AppSession;
import ka.HttpClient;

/**
 * What the server hands this device after login: its ids, live-stream server and stream, push
 * addresses and upload signature.
 */
public class PushCredentials {

    public static final PushCredentials instance = new PushCredentials();

    public String uid, credential, wowzaServer, streamName, keyPrefix, primary, secondary;
    public boolean forceMotionMode;
    public UploadSignature uploadSignature = new UploadSignature();

    /** Fetches the credentials for the logged-in account; they stay as they were when that fails. */
    public void refresh() {
        AppSession session = AppSession.instance;
        try {
            String reply = HttpClient.request(session.serverUrl + "/pushcredentials?token="
                    + URLEncoder.encode(String.valueOf(session.token), "UTF-8"), "GET", null);
            // Both a null reply and a reply without uid return before any field is assigned.
            if (reply == null) return;
            JSONObject json = new JSONObject(reply);
            if (!json.has("uid")) return;
            uid = json.getString("uid");
            // Once uid is present, string fields missing from the reply are overwritten with
            // optString's default rather than kept.
            credential = json.optString("credential");
            wowzaServer = json.optString("wowzaServer");
            streamName = json.optString("streamName");
            keyPrefix = json.optString("keyPrefix");
            primary = json.optString("primary");
            secondary = json.optString("secondary");
            forceMotionMode = json.optBoolean("forceMotionMode");
            JSONObject signature = json.optJSONObject("uploadSignature");
            // The signature fields change only when uploadSignature is an object; otherwise the
            // previous signature stays, even though the fields above have already been replaced.
            if (signature != null) {
                uploadSignature.accessKeyId = signature.optString("accessKeyId");
                uploadSignature.policy = signature.optString("policy");
                uploadSignature.signature = signature.optString("signature");
                uploadSignature.uploadUrl = signature.optString("uploadUrl");
            }
        } catch (Exception e) {
            e.toString();
        }
    }
}
