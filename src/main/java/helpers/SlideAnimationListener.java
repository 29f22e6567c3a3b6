/*
 * Animation listener for a clip swipe: once the slide ends it removes the outgoing clip view and
 * clears the swiping flag.
 */
package helpers;

import android.view.View;
import android.view.animation.Animation;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipFlow;

/** End of a swipe: the old clip's view goes and the next swipe may start. */
public final class SlideAnimationListener implements Animation.AnimationListener {
    public final ActivityPublicClipFlow flow;
    public final View oldView;

    public SlideAnimationListener(ActivityPublicClipFlow flow, View oldView) {
        this.flow = flow;
        this.oldView = oldView;
    }

    // Posted: a view cannot leave the tree while the tree draws.
    @Override
    public void onAnimationEnd(Animation animation) {
        flow.clipContainer.post(new Runnable() {
            @Override
            public void run() {
                // The view goes first and only then is swiping cleared, so a new swipe never
                // starts while the old view is still in the container.
                flow.clipContainer.removeView(oldView);
                flow.swiping = false;
            }
        });
    }

    /**
     * Start and repeat need no action.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
