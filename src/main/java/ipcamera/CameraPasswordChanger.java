/*
 * Loader that PUTs a JSON password change to the camera's own address and reports the result
 * through the inherited listener, keeping the new password on success.
 */
package ipcamera;

import android.content.Context;

import org.json.JSONObject;

import cameras.CameraLoader;
import cameras.CloudAdapter;
import ka.HttpClient;

/**
 * Changes the password of a camera on the local network: the camera's current password
 * authorises the change. Blocking: run it off the UI thread.
 */
public class CameraPasswordChanger extends CameraLoader
{
    public CameraPasswordChanger(Context context, CloudAdapter camera, Listener listener)
    {
        super(context, camera, listener);
    }

    public void perform(PasswordChangeRequest request)
    {
        JSONObject reply;
        try
        {
            // The body carries the current password next to the new one, together with the device
            // ID and channel.
            JSONObject body = new JSONObject().put("deviceId", camera.deviceId).put("channel", camera.channel).put("password", camera.password)
                    .put("newPassword", request.newPassword);
            reply = new JSONObject(HttpClient.sendJson("http://" + camera.ipAddress + "/ipcam/password", "PUT", body));
        }
        catch (Exception e)
        {
            // Any failure, such as no connection or a reply that is not JSON, becomes an empty
            // reply and so takes the failure path.
            reply = new JSONObject();
        }
        // Success is the presence of a result key, whatever its value.
        if (reply.has("result"))
        {
            camera.password = request.newPassword;
            listener.onSuccess(camera);
        }
        else
            listener.onFailure(reply);
    }

    /** The name a camera is listed under in the result message. */
    public static String buildLabel(CloudAdapter camera)
    {
        // E.g. manufacturer M, model X and address a give M X (a).
        return camera.manufacturer + " " + camera.model + " (" + camera.ipAddress + ")";
    }
}
