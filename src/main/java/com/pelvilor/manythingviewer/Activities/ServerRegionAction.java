/*
 * UI-thread runnable that reveals the register screen's marketing-email opt-in text and checkbox.
 * The code here does no region check; the caller decides when to post it.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;

import com.pelvilor.manythingviewer.R;

/**
 * Runs on the UI thread when the account server is in the EU region: offers the marketing e-mails
 * opt-in that the register screen keeps hidden otherwise.
 */
public final class ServerRegionAction implements Runnable {
    public final ActivityRegister activity;

    public ServerRegionAction(ActivityRegister activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The text is set before the views become visible, so the label never shows empty.
        activity.marketingEmailsText.setText(R.string.marketing_emails_opt_in);
        activity.marketingEmailsText.setVisibility(View.VISIBLE);
        activity.marketingEmailsCheckBox.setVisibility(View.VISIBLE);
    }
}
