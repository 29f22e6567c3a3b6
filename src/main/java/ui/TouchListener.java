/*
 * Passes every touch on the talk button to the TouchHandler.
 */
package ui;

import android.view.MotionEvent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import messaging.TouchHandler;

/**
 * Hands the talk button's touches to its handler.
 */
public class TouchListener implements View.OnTouchListener {
    public final ActivityCoverFlowStream activity;
    public final TouchHandler handler;

    public TouchListener(ActivityCoverFlowStream activity, TouchHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        handler.onTouch(event);
        // Always true: the button consumes all touches, so no click listener on it fires.
        return true;
    }
}
