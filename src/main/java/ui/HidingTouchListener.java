package ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay over the event list takes every touch (0 cloud recording off, 1 live only).
 */
public class HidingTouchListener implements View.OnTouchListener {
    public final int type;

    public HidingTouchListener(int type) {
        this.type = type;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
