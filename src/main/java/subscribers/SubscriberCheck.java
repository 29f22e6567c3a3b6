/*
 * Runs on its own thread: it counts the session's users, reloads the account and reports true only
 * if the count rose. The listener is called on this background thread.
 */
package subscribers;

import ka.AppSession;

/**
 * Reloads the account after the add-subscriber page and tells whether its user list grew.
 */
public final class SubscriberCheck extends Thread {
    public interface Listener {
        void onError();

        void onResult(boolean otherSubscriberAdded);
    }

    public final Listener listener;

    public SubscriberCheck(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AppSession session = AppSession.instance;
        // Taken before the reload, so a reload that removes and adds the same number of users
        // reports false.
        int before = session.users.size();
        if (session.loadAccount()) {
            listener.onResult(session.users.size() > before);
        } else {
            listener.onError();
        }
    }
}
