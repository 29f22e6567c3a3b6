/*
 * Read-only About row that shows the current camera's firmware version.
 */
package com.pelvilor.manythingviewer.Activities;

import k9.HomeActivity;

/** About: the camera's firmware version. */
public class VersionRow extends ActivitySettingsNew.SettingItem {
    public VersionRow(ActivitySettingsNew settings, String title) {
        // The qualified super call is needed because SettingItem is an inner class of
        // ActivitySettingsNew.
        settings.super(title, 2, null, null, null, 0);
    }

    @Override
    public String getDisplayValue() {
        // Read on every display; String.valueOf shows a null version as "null".
        return String.valueOf(HomeActivity.currentDevice.firmwareVersion);
    }
}
