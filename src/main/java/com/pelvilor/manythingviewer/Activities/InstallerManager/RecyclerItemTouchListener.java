/*
 * Turns raw touches on a RecyclerView into row-level callbacks. onInterceptTouchEvent tracks the
 * row under a down event for press and release. Every event is also fed to a GestureDetector,
 * which reports single taps and long presses with the adapter position. The listener never claims
 * the touch stream, so scrolling and the rows' own handling keep working.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Taps, long presses and press/release of a list's rows.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Implemented by the screen that owns the list; onPress and onRelease always come in pairs for
     * the same row view.
     */
    public interface RecyclerItemCallbacks {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onPress(View view);

        void onRelease(View view);
    }

    public final RecyclerView recyclerView;
    public final RecyclerItemCallbacks callbacks;
    public final GestureDetector detector;
    /**
     * The row that got the last down event, or null; it is kept until up or cancel so the release
     * goes to the same view even if the finger moved away.
     */
    public View pressed;

    public RecyclerItemTouchListener(Context context, RecyclerView recyclerView, RecyclerItemCallbacks callbacks) {
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder returns null between or past the rows, and then no callback
                // fires.
                View child = RecyclerItemTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) if the row is
                // not bound at that moment.
                if (child != null) RecyclerItemTouchListener.this.callbacks.onItemClick(child, RecyclerItemTouchListener.this.recyclerView.getChildAdapterPosition(child));
                // Returning true lets the detector finish the tap sequence.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = RecyclerItemTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) RecyclerItemTouchListener.this.callbacks.onItemLongClick(child, RecyclerItemTouchListener.this.recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = view.findChildViewUnder(e.getX(), e.getY());
            if (pressed != null) callbacks.onPress(pressed);
        } else if ((e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) && pressed != null) {
            callbacks.onRelease(pressed);
            pressed = null;
        }
        // The detector gets every event, including the down, which it needs to time long presses.
        detector.onTouchEvent(e);
        // false means the RecyclerView never intercepts, so onTouchEvent below is never called and
        // the rows and scrolling still receive the touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }
}
