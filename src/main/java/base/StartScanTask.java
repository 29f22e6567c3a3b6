/*
 * Starts the activity's camera scanner. startScan runs on whichever thread executes this task.
 */
package base;

import com.pelvilor.manythingviewer.Activities.ActivityIPCameraChangePassword;

/**
 * Runs the camera scan on the handler thread it is posted to.
 */
public class StartScanTask implements Runnable
{
    public final ActivityIPCameraChangePassword activity;

    public StartScanTask(ActivityIPCameraChangePassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.cameraScanner.startScan();
    }
}
