package k9;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import db.HeaderBar;

/** Header action of the device list: next view mode (list, grid, tile, list ...). */
public final class c0_2 implements HeaderBar.HeaderActionListener {
    public final ActivityDeviceList activity;

    public c0_2(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void onAction() {
        activity.applyViewMode((activity.viewOrder + 1) % 3);
    }
}
