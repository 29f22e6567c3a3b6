/*
 * Holds the context, the camera and the listener that an operation on one camera needs; the
 * Listener takes the camera on success or a JSON result on failure.
 */
package cameras;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base of the operations run on one camera; the result goes to a {@link Listener}.
 */
public class CameraLoader
{
    public interface Listener
    {
        void onSuccess(CloudAdapter camera);

        void onFailure(JSONObject result);
    }

    public final Context context;
    public final CloudAdapter camera;
    public final Listener listener;

    public CameraLoader(Context context, CloudAdapter camera, Listener listener)
    {
        this.context = context;
        this.camera = camera;
        this.listener = listener;
    }
}
