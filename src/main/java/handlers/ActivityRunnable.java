/*
 * Runnable that casts its activity to the class its type code expects and runs that step on it; a
 * code other than 5 or 2 does nothing.
 */
package handlers;

import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;

/**
 * Post-load step of an activity, by kind: 5 = the web screen fills its sign-in form with the
 * session's e-mail address; 2 = the camera screen's events reload (its refresh spinner turns).
 */
public final class ActivityRunnable implements Runnable {
    public final int type;
    public final Object activity;

    public ActivityRunnable(int type, Object activity) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A type that does not fit the activity's class throws ClassCastException at the cast.
        if (type == 5) {
            ((ActivityWebScreens) activity).fillSignIn();
        } else if (type == 2) {
            ((com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream) activity).swipeRefresh.setRefreshing(true);
        }
    }
}
