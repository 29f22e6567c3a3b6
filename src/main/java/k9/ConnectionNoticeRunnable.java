/*
 * Sets the device list's notice view from the shared session: hidden while AppSession reports a
 * connection, shown otherwise. Each run reads the state afresh, so it can be posted again whenever
 * the connection may have changed.
 */
package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.AppSession;

/** Device list: shows the "problem connecting" text while the session has no connection. */
public final class ConnectionNoticeRunnable implements Runnable {
    public final ActivityDeviceList activity;

    public ConnectionNoticeRunnable(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deviceText.setVisibility(AppSession.instance.isConnected() ? View.GONE : View.VISIBLE);
    }
}
