package h2;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.CameraSettings;

/** Device list, UI thread: a device's details changed; its row is drawn again. */
public final class g_2 implements Runnable {
    public final int kind;
    public final ActivityDeviceList activity;
    public final CameraSettings device;

    public g_2(int kind, ActivityDeviceList activity, CameraSettings device) {
        this.kind = kind;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
