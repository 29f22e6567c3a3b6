/*
 * Posted by OldViewRemovalListener: removes the slid-out cell from rootLayout and clears swiping,
 * so swipeToEvent accepts the next swipe.
 */
package com.pelvilor.manythingviewer.Activities;

public final class RemoveOldViewTask implements Runnable
{
    public final OldViewRemovalListener listener;
    
    public RemoveOldViewTask(final OldViewRemovalListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void run() {
        this.listener.flow.rootLayout.removeView(this.listener.oldView);
        this.listener.flow.swiping = false;
    }
}
