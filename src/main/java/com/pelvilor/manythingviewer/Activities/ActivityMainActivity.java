/*
 * Routes once and closes itself: after initialising the session it reads "lastScreen" from the
 * session preferences, maps it to a screen, and starts that screen or the welcome screen.
 */
package com.pelvilor.manythingviewer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

import eb.AppUtils;
import ka.AppSession;

/**
 * The camera app's start: opens the welcome screen when logged out, else the screen last shown
 * (0 support, 1 camera list, 2 camera; the menu when none). A restart by the watchdog returns to
 * the camera.
 */
public class ActivityMainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession.instance.initialise(getApplicationContext());
        int lastScreen = AppSession.instance.prefs.getInt("lastScreen", -1);
        // Any value of this extra forces the camera screen. A missing or unknown lastScreen, such
        // as the default -1, opens the function menu.
        if (getIntent().getStringExtra("PelvilorAutoStartService") != null) lastScreen = 2;
        Class<?> next = lastScreen == 0 ? ActivitySupportTutorials.class : lastScreen == 1 ? ActivityDeviceList.class
                : lastScreen == 2 ? ActivityCamera.class : ActivitySelectFunction.class;
        startActivity(new Intent(this, AppUtils.isLoggedOut() ? ActivityWelcomeScreen.class : next));
        finish();
    }
}
