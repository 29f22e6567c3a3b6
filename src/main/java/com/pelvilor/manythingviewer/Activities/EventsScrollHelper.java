/*
 * Scroll listener that shows the camera screen's hint while the events list is at its top and
 * hides it otherwise.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The owner's event list: the hint under the list shows only while it sits at its top.
 */
public class EventsScrollHelper extends RecyclerView.OnScrollListener {
    public final ActivityCoverFlowStream activity;

    public EventsScrollHelper(Context context, ActivityCoverFlowStream activity, RecyclerView list) {
        this.activity = activity;
        // The constructor registers the listener itself, so callers only need to create it.
        list.addOnScrollListener(this);
    }

    @Override
    public void onScrolled(RecyclerView list, int dx, int dy) {
        // canScrollVertically(-1) is true when the list can still move up, i.e. it is not at its
        // top, and then the hint is hidden. It only runs on scroll events, so the initial state
        // comes from elsewhere.
        ActivityCoverFlowStream.setHintVisibility(activity, list.canScrollVertically(-1) ? View.GONE : View.VISIBLE);
    }
}
