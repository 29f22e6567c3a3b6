/*
 * Opens the camera's stored detection mask in a masking surface and, when the header's Save is
 * tapped, writes the edited mask back. The SettingsPreferenceLoader owns the camera's preferences:
 * onCreate reads the mask from them, and save() writes it with LastSetBy, asks the loader to send
 * the DetectionMask key on, and sets the static zonesSaved flag before closing.
 */
package com.pelvilor.manythingviewer.Activities;

import android.os.Bundle;
import android.view.View;

import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorMaskingSurface;
import com.pelvilor.manythingviewer.R;

import db.HeaderBar;
import i9.MaskUtils;
import k9.HomeActivity;
import ka.SettingsPreferenceLoader;

/**
 * Edits the selected camera's detection zones: Save stores the mask as DetectionMask in the camera's settings,
 * sends it to the camera and tells the settings screen (zonesSaved).
 */
public class ActivitySetDetectionZones extends HomeActivity {

    /**
     * Static, so it outlives this screen; it is only ever set to TRUE here and is left for the
     * settings screen to read.
     */
    public static Boolean zonesSaved = Boolean.FALSE;

    public SettingsPreferenceLoader loader;
    public PelvilorMaskingSurface surface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_detection_zones);
        HeaderBar header = new HeaderBar(findViewById(R.id.header), this);
        header.setMode(0);
        header.setTitle(getString(R.string.detection_zones));
        header.rightButton.setText(R.string.settings_save);
        header.rightButton.setVisibility(View.VISIBLE);
        header.actionListener = new HeaderBar.HeaderActionListener() {
            @Override
            public void onAction() {
                save();
            }
        };
        // The loader is bound to the camera that was current when the screen opened.
        loader = new SettingsPreferenceLoader(currentDevice, this, null);
        surface = findViewById(R.id.maskingSurface);
        surface.setMask(MaskUtils.loadMask(loader.preferences));
        // Runs after setMask, so the shared change flag reads false once the stored mask is on
        // screen, whatever setMask did to it.
        PelvilorMaskingSurface.maskChanged = false;
    }

    public final void save() {
        // commit() writes synchronously, so the new mask is already stored when the next line
        // reads the preferences to send it.
        loader.preferences.edit().putString("DetectionMask", surface.getMask()).putString("LastSetBy", loader.getLastSetBy()).commit();
        // Only the DetectionMask key is named, so only that setting is sent on.
        loader.savePreferences(new String[]{"DetectionMask"});
        zonesSaved = Boolean.TRUE;
        finish();
    }
}
