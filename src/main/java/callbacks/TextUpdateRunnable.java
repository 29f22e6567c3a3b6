/*
 * Carries a type, a target and a text so that a text change can be posted to the UI thread.
 */
package callbacks;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;

/**
 * Sets a text on the UI thread: case 3, the camera screen's day label.
 */
public class TextUpdateRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final String text;

    public TextUpdateRunnable(int type, Object target, String text) {
        this.type = type;
        this.target = target;
        this.text = text;
    }

    @Override
    public void run() {
        // Any other type does nothing; for type 3 the target must be the camera screen, or the
        // cast throws.
        if (type == 3) ((ActivityCoverFlowStream) target).calendarDateText.setText(text);
    }
}
