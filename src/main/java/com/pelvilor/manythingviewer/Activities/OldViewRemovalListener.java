/*
 * Animation listener that swipeToEvent attaches to the incoming cell's slide: when the slide ends
 * it posts a RemoveOldViewTask on rootLayout after 1 ms, so the old cell is removed outside the
 * animation callback.
 */
package com.pelvilor.manythingviewer.Activities;

import android.view.View;
import android.view.animation.Animation;

public final class OldViewRemovalListener implements Animation.AnimationListener
{
    public final ActivityEventFlow flow;
    
    public final View oldView;
    
    public OldViewRemovalListener(final ActivityEventFlow flow, final View oldView) {
        this.flow = flow;
        this.oldView = oldView;
    }
    
    @Override
    public final void onAnimationEnd(final Animation animation) {
        flow.rootLayout.postDelayed(new RemoveOldViewTask(this), 1L);
    }
    
    @Override
    public final void onAnimationStart(final Animation animation) {
    }
    
    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }
}
