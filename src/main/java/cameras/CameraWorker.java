/*
 * Thread that fetches the cloud record for the camera's deviceId from the session's server, using
 * the session token. After the request it calls onResult once, on this worker thread, with the
 * parsed object or with null.
 */
package cameras;

import java.net.URLEncoder;

import org.json.JSONObject;

import ka.AppSession;
import ka.HttpClient;

/**
 * Fetches the cloud record of a camera (uid, logger, stream name, streaming server) and hands it
 * to the listener, or null when the request fails.
 */
public class CameraWorker extends Thread
{
    public final CloudAdapter camera;
    public final CloudAdapter.ResultListener listener;

    public CameraWorker(CloudAdapter camera, CloudAdapter.ResultListener listener)
    {
        this.camera = camera;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        JSONObject result = null;
        try
        {
            AppSession session = AppSession.instance;
            String url = session.serverUrl + "/camerarecord?token=" + URLEncoder.encode(session.token, "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(camera.deviceId, "UTF-8");
            // A null token or deviceId, a network error or a body that is not a JSON object is
            // caught below and leaves result null.
            result = new JSONObject(HttpClient.request(url, "GET", ""));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        listener.onResult(result);
    }
}
