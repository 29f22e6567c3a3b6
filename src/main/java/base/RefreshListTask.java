/*
 * Copies the cameras the scan has found into the list adapter's data and tells the adapter to
 * redraw.
 */
package base;

import com.pelvilor.manythingviewer.Activities.ActivityIPCameraChangePassword;

/**
 * Shows the cameras found so far (UI thread).
 */
public class RefreshListTask implements Runnable
{
    public final ActivityIPCameraChangePassword activity;

    public RefreshListTask(ActivityIPCameraChangePassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // The copy holds the lock on foundCameras so it sees a consistent list; the notify runs
        // afterwards, outside the lock.
        synchronized (activity.foundCameras)
        {
            activity.adapterCameras.clear();
            activity.adapterCameras.addAll(activity.foundCameras);
        }
        activity.cameraAdapter.notifyDataSetChanged();
    }
}
