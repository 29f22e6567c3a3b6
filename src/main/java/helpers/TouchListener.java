/*
 * Touch listener that stores where a touch began and, on release, turns a long enough sideways
 * drag into a switch to the neighbouring clip.
 */
package helpers;

import android.view.MotionEvent;
import android.view.View;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

import k9.HomeActivity;

/** A sideways swipe over the clip moves to the neighbouring clip, if there is one on that side. */
public final class TouchListener implements View.OnTouchListener {
    public final ActivityPublicClipFlow flow;

    public TouchListener(ActivityPublicClipFlow flow) {
        this.flow = flow;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            flow.touchDownX = event.getX();
            flow.touchDownY = event.getY();
            flow.touchDownTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - flow.touchDownX;
            float dy = event.getY() - flow.touchDownY;
            // E.g. on a view 1000 px wide, a drag needs at least 200 px of sideways travel and
            // more sideways than vertical travel; anything less is ignored.
            if (Math.abs(dx) < v.getWidth() / 5f || Math.abs(dx) < Math.abs(dy)) return true;
            // The clip's place in the device's clip list decides whether a neighbour exists on the
            // swiped side.
            int index = HomeActivity.currentDevice.clips.indexOf(HomeActivity.currentClip);
            // A swipe to the right brings the next clip in from the left (dir 0), to the left the previous one.
            if (dx > 0 && index + 1 < HomeActivity.currentDevice.clips.size())
                ActivityPublicClipFlow.switchClip(flow, 0);
            else if (dx < 0 && index > 0)
                ActivityPublicClipFlow.switchClip(flow, 1);
        }
        // Always true, so the view keeps receiving the rest of each gesture, the release included.
        return true;
    }
}
