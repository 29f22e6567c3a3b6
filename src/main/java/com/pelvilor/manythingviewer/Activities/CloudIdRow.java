/*
 * Read-only About row that shows the current camera's device ID.
 */
package com.pelvilor.manythingviewer.Activities;

import k9.HomeActivity;

/** About: the camera's cloud ID. */
public class CloudIdRow extends ActivitySettingsNew.SettingItem {
    public CloudIdRow(ActivitySettingsNew settings, String title) {
        // settings.super(...) is needed because SettingItem is an inner class of
        // ActivitySettingsNew.
        settings.super(title, 2, null, null, null, 0);
    }

    @Override
    public String getDisplayValue() {
        // Read on every display, so the row follows whichever camera is current.
        return String.valueOf(HomeActivity.currentDevice.deviceId);
    }
}
