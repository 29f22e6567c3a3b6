/*
 * Turns the talk button into a toggle: each finished tap flips talking on or off.
 */
package messaging;

import android.view.MotionEvent;

/**
 * Two-way audio: each tap turns talking on or off.
 */
public class AudioTouchHandler extends TouchHandler {

    @Override
    public void onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) setTalking(!talking);
    }
}
