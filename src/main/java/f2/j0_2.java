package f2;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.AppSession;
import ka.CameraSettings;

/** Device list, UI thread: a device was removed from the account. */
public final class j0_2 implements Runnable {
    public final int kind;
    public final ActivityDeviceList activity;
    public final CameraSettings device;

    public j0_2(int kind, ActivityDeviceList activity, CameraSettings device) {
        this.kind = kind;
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        AppSession.instance.devices.remove(device);
        AppSession.instance.allDevices.remove(device);
        activity.refreshDevices();
    }
}
