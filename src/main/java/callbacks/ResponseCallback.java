/*
 * Handles the demo host's reply by starting the welcome screen's login task with the demo email
 * from resources; the reply text is never read, only its arrival matters.
 */
package callbacks;

import com.pelvilor.manythingviewer.Activities.ActivityWelcomeScreen;
import com.pelvilor.manythingviewer.R;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Answer of the demo host: the demo service is up, so the welcome screen logs in with the demo
 * account.
 */
public final class ResponseCallback implements Consumer<String> {
    public final ActivityWelcomeScreen activity;

    public ResponseCallback(ActivityWelcomeScreen activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String response) {
        activity.new LoginTask(activity.getString(R.string.demo_email)).execute();
    }
}
