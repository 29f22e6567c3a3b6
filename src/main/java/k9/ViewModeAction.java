/*
 * Each header tap passes (viewOrder + 1) % 3 to applyViewMode, so the mode cycles 0, 1, 2 and
 * back. From 2 the next mode is (2 + 1) % 3 = 0.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

import db.HeaderBar;

/** Header action of the device list: next view mode (list, grid, tile, list ...). */
public final class ViewModeAction implements HeaderBar.HeaderActionListener {
    public final ActivityDeviceList activity;

    public ViewModeAction(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void onAction() {
        activity.applyViewMode((activity.viewOrder + 1) % 3);
    }
}
