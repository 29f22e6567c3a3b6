/*
 * Runs the list refresh directly on the current thread and then hides the scanning alert, so the
 * final list is in place before the spinner goes.
 */
package base;

import com.pelvilor.manythingviewer.Activities.ActivityIPCameraChangePassword;

/**
 * End of the scan (UI thread): the spinner goes and the list shows what was found, if anything.
 */
public class ShowEmptyListTask implements Runnable
{
    public final ActivityIPCameraChangePassword activity;

    public ShowEmptyListTask(ActivityIPCameraChangePassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        new RefreshListTask(activity).run();
        activity.hideAlert();
    }
}
