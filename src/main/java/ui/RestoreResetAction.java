/*
 * Wraps restoreResetButton in a Runnable so that background code can post it to the UI thread.
 */
package ui;

import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;

/**
 * Makes the reset button usable again after a failed request (UI thread).
 */
public class RestoreResetAction implements Runnable
{
    public final ActivityResetPassword activity;

    public RestoreResetAction(ActivityResetPassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.restoreResetButton();
    }
}
