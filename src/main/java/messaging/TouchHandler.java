/*
 * Holds the talking state for the talk button; subclasses decide from touch events when to call
 * setTalking.
 */
package messaging;

import android.view.MotionEvent;

import ui.PressListener;

/**
 * Turns touches on the talk button into talk on / talk off.
 */
public abstract class TouchHandler {
    public PressListener listener;
    public boolean talking;

    public void setListener(PressListener listener) {
        this.listener = listener;
    }

    public abstract void onTouch(MotionEvent event);

    public void setTalking(boolean on) {
        // A repeated state is ignored, so the listener hears only real changes. The listener may
        // be null.
        if (on == talking) return;
        talking = on;
        if (listener != null) listener.onPressChanged(on);
    }
}
