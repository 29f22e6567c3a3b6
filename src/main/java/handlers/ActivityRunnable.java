package handlers;

import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;

/**
 * Post-load step of an activity, by kind: 5 = the web screen fills its sign-in form with the
 * session's e-mail address.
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
        if (type == 5) {
            ((ActivityWebScreens) activity).fillSignIn();
        }
    }
}
