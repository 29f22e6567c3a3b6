/*
 * Returning true consumes every touch, so nothing under the overlay receives it.
 */
package ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay over the event list takes every touch (cloud recording off, or live only).
 */
public class HidingTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
