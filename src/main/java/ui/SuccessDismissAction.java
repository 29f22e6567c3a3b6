/*
 * Adds nothing to PasswordChangedAction; it only passes the activity to the parent constructor.
 */
package ui;

import com.pelvilor.manythingviewer.Activities.ActivityResetPassword;
import com.pelvilor.manythingviewer.Activities.PasswordChangedAction;

/**
 * Closes the password screen once the camera passwords were all changed.
 */
public class SuccessDismissAction extends PasswordChangedAction
{
    public SuccessDismissAction(ActivityResetPassword activity)
    {
        super(activity);
    }
}
