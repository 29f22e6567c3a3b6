/*
 * Dialog callback that closes the password screen however the confirmation dialog is left.
 */
package com.pelvilor.manythingviewer.Activities;

import ka.ConfirmDialog;

/**
 * Closes the password screen once the account password was changed.
 */
public class PasswordChangedAction implements ConfirmDialog.Callback
{
    public final ActivityResetPassword activity;

    public PasswordChangedAction(ActivityResetPassword activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSelect(int which)
    {
        // Which button was chosen does not matter; every choice closes the screen.
        activity.finish();
    }

    @Override
    public void onCancel()
    {
        // Dismissing the dialog closes the screen too.
        activity.finish();
    }
}
