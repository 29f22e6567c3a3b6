/*
 * Posted runnable that ends the clip-creation screen: it dismisses the alert, then finishes the
 * activity.
 */
package com.pelvilor.manythingviewer.Activities;

/** Closes the "clip submitted" message and the screen a while after the clip was created. */
public final class FinishDelayedRunnable implements Runnable {
    public final ActivityPublicClipCreation activity;

    public FinishDelayedRunnable(ActivityPublicClipCreation activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The alert is hidden before finish, so it is not left attached to a closing window.
        activity.hideAlert();
        activity.finish();
    }
}
