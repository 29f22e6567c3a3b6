/*
 * run loops until a request gets a reply. Each try refreshes push credentials, queries the
 * recorder's account endpoint and posts the validity result to the main thread. Failures post one
 * error and retry after retryMillis. LimitTask is a separate one-shot check in which a null result
 * means error.
 */
package v8;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import ka.HttpClient;

import org.json.JSONObject;

/**
 * Checks the recorder's account with the server. As a thread: refreshes the device credentials and
 * asks whether they are valid (onLimitCheck(valid); onLimitError() once while the server cannot be
 * reached, then it retries). LimitTask: asks whether the account's camera limit is reached.
 */
public class AccountChecker extends Thread {

    public interface Listener {
        void onLimitCheck(boolean result);

        void onLimitError();
    }

    /**
     * Static and mutable, so all checkers share one retry delay, 5000 ms by default.
     */
    public static long retryMillis = 5000L;

    public final Listener listener;

    public AccountChecker(Listener listener) {
        this.listener = listener;
    }

    /** Camera-limit check; true = this camera is over the plan's limit. */
    public class LimitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpClient.UploadResult reply = HttpClient.request(StatusMonitor.recorderUrl("cameralimit"), "GET", null, null, null);
                // A reply that is not ok, or any exception, gives null, and onPostExecute reports
                // that as an error rather than a result.
                return reply.ok ? new JSONObject(reply.body).getBoolean("limitReached") : null;
            } catch (Exception exception) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean limitReached) {
            // onPostExecute already runs on the main thread, so the listener is called directly
            // without deliver.
            if (limitReached == null) {
                listener.onLimitError();
            } else {
                listener.onLimitCheck(limitReached);
            }
        }
    }

    /** The listener is told on the main thread. */
    public static void deliver(Runnable call) {
        // Each call creates a Handler on the main looper, so the listener runs on the UI thread
        // whichever thread calls deliver.
        new Handler(Looper.getMainLooper()).post(call);
    }

    @Override
    public void run() {
        // Local to this run, so onLimitError is posted at most once however many retries fail.
        boolean reported = false;
        while (true) {
            try {
                PushCredentials.instance.refresh();
                HttpClient.UploadResult reply = HttpClient.request(StatusMonitor.recorderUrl("account"), "GET", null, null, null);
                // Code 0 means the server was not reached and goes to the retry path; any other
                // code, even an error status, ends the loop with a result.
                if (reply.code == 0) {
                    throw new java.io.IOException("server not reached");
                }
                // A reply that is not ok, or a body without valid true, gives false; a malformed
                // body throws and is retried.
                final boolean valid = reply.ok && new JSONObject(reply.body).optBoolean("valid");
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLimitCheck(valid);
                    }
                });
                // The thread ends after the first result is delivered.
                return;
            } catch (Exception exception) {
                if (!reported) {
                    reported = true;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLimitError();
                        }
                    });
                }
            }
            try {
                // With the default of 5000, the server is tried about every 5 seconds plus request
                // time.
                Thread.sleep(retryMillis);
            } catch (InterruptedException exception) {
                // An interrupt is the only way to stop the loop while the server stays
                // unreachable.
                return;
            }
        }
    }
}
