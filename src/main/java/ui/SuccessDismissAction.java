package ui;

import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;

import ka.ConfirmDialog;

/**
 * Closes the password screen once the camera passwords were all changed.
 */
public class SuccessDismissAction implements ConfirmDialog.Callback
{
    public final ActivityResetPassword activity;

    public SuccessDismissAction(ActivityResetPassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSelect(int which)
    {
        activity.finish();
    }

    @Override
    public void onCancel()
    {
        activity.finish();
    }
}
