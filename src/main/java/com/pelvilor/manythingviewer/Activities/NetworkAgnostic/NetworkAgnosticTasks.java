/*
 * Background tasks of the install screen; FinishTask ends the session during an install.
 */
package com.pelvilor.manythingviewer.Activities.NetworkAgnostic;

import android.content.Intent;
import android.os.AsyncTask;

import com.pelvilor.manythingviewer.Activities.ActivityLogIn;

import eb.AppUtils;
import ka.AppSession;

/** The install screen's background work. */
public class NetworkAgnosticTasks {

    /** The session ended during an install: logs out, opens the log in screen and closes the install. */
    public static class FinishTask extends AsyncTask<Void, Void, Void> {
        /**
         * The install screen that is closed once the session is cleared.
         */
        public final NetworkAgnosticActivity activity;

        public FinishTask(NetworkAgnosticActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Clearing the session runs off the main thread.
            AppUtils.clearSession(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread only after the clearing is done, so the flag and navigation
            // follow a finished logout.
            AppSession.instance.loginRequired = false;
            activity.startActivity(new Intent(activity, ActivityLogIn.class));
            // The log-in screen is started before this activity finishes, so the app does not drop
            // to an empty back stack in between.
            activity.finish();
        }
    }
}
