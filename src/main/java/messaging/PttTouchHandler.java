/*
 * Push to talk: talking is on from finger down until the finger lifts or the gesture is cancelled.
 */
package messaging;

import android.view.MotionEvent;

/**
 * Push to talk: talk while the button is held.
 */
public class PttTouchHandler extends TouchHandler {

    @Override
    public void onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Handling CANCEL as well as UP ensures talking ends when the system takes the gesture
        // away.
        if (action == MotionEvent.ACTION_DOWN) setTalking(true);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) setTalking(false);
    }
}
