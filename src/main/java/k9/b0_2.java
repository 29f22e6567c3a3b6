package k9;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.AppSession;

/** Device list: shows the "problem connecting" text while the session has no connection. */
public final class b0_2 implements Runnable {
    public final ActivityDeviceList activity;

    public b0_2(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deviceText.setVisibility(AppSession.instance.isConnected() ? View.GONE : View.VISIBLE);
    }
}
