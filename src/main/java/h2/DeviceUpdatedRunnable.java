/*
 * Runnable that tells the device list adapter its data changed; notifyDataSetChanged rebinds every
 * visible row, the updated device's row included.
 */
package h2;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import ka.CameraSettings;

/** Device list, UI thread: a device's details changed; its row is drawn again. */
public final class DeviceUpdatedRunnable implements Runnable {
    public final ActivityDeviceList activity;
    public final CameraSettings device;

    public DeviceUpdatedRunnable(ActivityDeviceList activity, CameraSettings device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void run() {
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
