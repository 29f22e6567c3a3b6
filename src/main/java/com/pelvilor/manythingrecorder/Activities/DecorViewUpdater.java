/*
 * Runnable that hides the status and navigation bars on the given decor view. Immersive-sticky
 * lets a swipe show the bars briefly, and the layout flags keep content laid out full-screen
 * behind them.
 */
package com.pelvilor.manythingrecorder.Activities;

import android.view.View;

/** Full-screen immersive mode for the camera screen. */
public class DecorViewUpdater implements Runnable {

    public final View decorView;

    public DecorViewUpdater(View decorView) {
        this.decorView = decorView;
    }

    @Override
    public void run() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
