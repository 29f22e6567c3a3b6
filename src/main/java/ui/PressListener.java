/*
 * Keeps the activity and handler together; onPressChanged sends the talkback action and updates
 * the button's look.
 */
package ui;

import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import messaging.TouchHandler;

/**
 * Talk on / off from the talk button: the camera is told ("talkback" start / stop) and the button
 * shows it.
 */
public class PressListener {
    public final ActivityCoverFlowStream activity;
    public final TouchHandler handler;

    public PressListener(ActivityCoverFlowStream activity, TouchHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void onPressChanged(boolean talking) {
        ActivityCoverFlowStream.sendTalkbackAction(activity, talking ? "start" : "stop");
        // INVISIBLE keeps the space for the spinner and hint, so the button does not move; the mic
        // dims to 0.6 opacity while talking.
        activity.talkProgressBar.setVisibility(talking ? View.VISIBLE : View.INVISIBLE);
        activity.talkHereText.setVisibility(talking ? View.VISIBLE : View.INVISIBLE);
        activity.micButtonImage.setAlpha(talking ? 0.6F : 1.0F);
    }
}
