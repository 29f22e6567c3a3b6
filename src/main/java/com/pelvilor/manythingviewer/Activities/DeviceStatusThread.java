/*
 * Background thread run after devices load: it requests status for all of them, then only marks
 * the device list as needing a refresh.
 */
package com.pelvilor.manythingviewer.Activities;

import java.util.ArrayList;

import ka.AppSession;

/** After a device load: asks for the status of every listed device, then has the list redrawn. */
public final class DeviceStatusThread extends Thread {
    public final ActivityDeviceList activity;

    public DeviceStatusThread(ActivityDeviceList activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Works on a copy, so changes to the session's list during the request do not affect this
        // pass.
        AppSession.instance.requestStatus(new ArrayList<>(AppSession.instance.devices));
        // Set only after requestStatus returns; the thread does not redraw the list itself.
        activity.refreshPending = true;
    }
}
