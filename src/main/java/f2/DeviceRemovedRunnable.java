/*
 * Removes the device from the session's two device lists, then redraws the device list screen from
 * them.
 */
package f2;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.AppSession;
import ka.CameraSettings;

/** Device list, UI thread: a device was removed from the account. */
public final class DeviceRemovedRunnable implements Runnable {
    public final ActivityDeviceList activity;
    public final CameraSettings device;

    public DeviceRemovedRunnable(ActivityDeviceList activity, CameraSettings device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        // Both lists are updated before refreshDevices, so the redraw sees neither copy.
        AppSession.instance.devices.remove(device);
        AppSession.instance.allDevices.remove(device);
        activity.refreshDevices();
    }
}
