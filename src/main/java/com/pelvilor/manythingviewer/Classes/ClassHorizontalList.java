package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontally scrolling adapter view that keeps only the children covering its width and recycles
 * those that scroll off either side. Attached children hold adapter positions firstPosition+1
 * through nextPosition-1.
 */
public class ClassHorizontalList extends AdapterView<ListAdapter> {

    /**
     * The current adapter which will provide the views for this list.
     */
    public ListAdapter adapter = null;

    /**
     * The index of the element just left of the first visible element managed by this view.
     */
    public int firstPosition = -1;

    /**
     * The index of the next view to be added to this view.
     */
    public int nextPosition = 0;

    /**
     * The left offset of the visible view elements.
     */
    public int leftOffset = 0;

    /**
     * The controller responsible for scrolling this list.
     */
    public Scroller scroller;

    /**
     * The scroll-position as reported by the scroller.
     */
    public int scrollX = 0;

    /**
     * The scroll-position at the last layout update.
     */
    public int lastScrollX;


    /**
     * Views removed from the list, kept for reuse.
     */
    public final LinkedList recycledViews = new LinkedList();

    /**
     * The distance that is still to be scrolled.
     */
    public int remainingScroll;
    /**
     * While true, onLayout keeps starting scrolls until remainingScroll is used up.
     */
    public boolean scrollPending = true;
    /**
     * Set by the data observer and cleared on the next layout; current children and indices are
     * kept.
     */
    public boolean dataChanged = false;
    /**
     * When true, the next positionChildren centers the first child on screen, and then clears the
     * flag.
     */
    public boolean needsInitialCenter = true;

    /**
     * Constructs a new ClassHorizontalList with the given context and attributes.
     *
     * @param context     The current context.
     * @param attributeSet The attributes used to initialize this view.
     */
    public ClassHorizontalList(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        // reset creates the Scroller, so it must run here before any layout reads scroller.
        reset();
    }

    /**
     * Helper method that adds a given child-view to this list's on-screen children.
     *
     * @param child The new view.
     * @param layoutIndex The index at which to insert the child-view.
     */
    public final void addAndMeasureChild(final View child, final int layoutIndex) {

        // Get the child LayoutParams:
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.addViewInLayout(child, layoutIndex, layoutParams, true);
        // AT_MOST lets each child be narrower than the list. fillList and positionChildren use the
        // width this produces; before the first layout getWidth() is 0.
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    /**
     * Fills the list's children on both sides until the visible area is covered.
     *
     * @param dx The horizontal scroll offset.
     */
    public final void fillList(final int dx) {
        // Find the right most child:
        final View rightChild = this.getChildAt(this.getChildCount() - 1);
        // With no children the right edge starts at 0, so an empty list fills from the left.
        int rightEdge = (rightChild != null) ? rightChild.getRight() : 0;
        // Add new children while there is space:
        while (rightEdge + dx < this.getWidth() && this.nextPosition < this.adapter.getCount()) {
            // poll returns null when nothing is queued, so the adapter must then create a new
            // view.
            final View newView = this.adapter.getView(this.nextPosition, (View) this.recycledViews.poll(), this);
            this.addAndMeasureChild(newView, -1);
            rightEdge += newView.getMeasuredWidth();

            if (this.nextPosition == this.adapter.getCount() - 1) {
                this.getWidth();
            }

            this.nextPosition++;
        }
        final View leftChild = this.getChildAt(0);
        int leftEdge = (leftChild != null ? leftChild.getLeft() : 0);
        // Prepends leftward until the gap closes or position 0 is added, which leaves
        // firstPosition at -1.
        while (leftEdge + dx > 0 && this.firstPosition >= 0) {
            final View newView = this.adapter.getView(firstPosition, (View) this.recycledViews.poll(), this);
            this.addAndMeasureChild(newView, 0);
            leftEdge -= newView.getMeasuredWidth();
            this.firstPosition--;
            // Keeps existing children in place: leftOffset 0 and a 200-wide new view gives -200,
            // so the new child spans -200..0 before dx.
            this.leftOffset -= newView.getMeasuredWidth();
        }

    }

    /**
     * Resets the list.
     */
    public final synchronized void reset() {
        this.firstPosition = -1;
        this.nextPosition = 0;
        this.leftOffset = 0;
        this.lastScrollX = this.scrollX = 0;
        // A new Scroller discards any scroll in progress.
        this.scroller = new Scroller(this.getContext());
    }

    /**
     * Shifts all child-views according to the given offset.
     *
     * @param dx The horizontal offset of a child's left- and right-boundaries.
     */
    public final void positionChildren(final int dx) {
        final int childrenCount = this.getChildCount();
        if (childrenCount > 0) {

            if (needsInitialCenter) {
                // Center the first child on the screen:
                Resources r = getResources();
                DisplayMetrics dm = r.getDisplayMetrics();
                int width = dm.widthPixels;

                // Uses the display width, not the view's. A 1080 display and a 300-wide child give
                // 390. This runs before dx is added.
                leftOffset = (width - getChildAt(0).getMeasuredWidth()) / 2;
                needsInitialCenter = false;
            }
            this.leftOffset += dx;
            int left = this.leftOffset;
            // Children are packed edge to edge from leftOffset and top-aligned at 0.
            for (int i = 0; i < this.getChildCount(); i++) {
                final View child = this.getChildAt(i);
                final int right = left + child.getMeasuredWidth();
                child.layout(left, 0, right, child.getMeasuredHeight());
                left = right;
            }
        }
    }

    /**
     * Internal handler for removing the off-screen views.
     *
     * @param dx The horizontal offset of a child's left- and right-boundaries.
     */
    public final void removeOffscreenViews(final int dx) {

        View leftChild = this.getChildAt(0);
        while (leftChild != null && leftChild.getRight() + dx <= 0) {
            // Dropping the leftmost child moves the next one to index 0, so leftOffset grows by
            // the removed width to keep its x. Removed views are queued for fillList.
            this.leftOffset += leftChild.getMeasuredWidth();
            this.recycledViews.offer(leftChild);
            this.removeViewInLayout(leftChild);
            this.firstPosition++;
            leftChild = this.getChildAt(0);
        }

        // Remove the views that have moved past the right edge:
        View rightChild = this.getChildAt(this.getChildCount() - 1);
        // The right side leaves leftOffset alone, since positions are measured from the left.
        while (rightChild != null && rightChild.getLeft() + dx >= this.getWidth()) {
            this.recycledViews.offer(rightChild);
            this.removeViewInLayout(rightChild);
            this.nextPosition--;
            rightChild = this.getChildAt(this.getChildCount() - 1);
        }

    }

    /**
     * Returns a reference to the scroller that is scrolling this view.
     *
     * @return The scroller for this view.
     */
    public Scroller getScroller() {
        return this.scroller;
    }

    /**
     * No view is reported as selected.
     *
     * @return Always null.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Performs a re-layout of the view and its children.
     *
     * @param changed True if the size of this view has changed since the last layout.
     * @param left The view's left position according to its parent.
     * @param top The view's top position according to its parent.
     * @param right The view's right position according to its parent.
     * @param bottom The view's bottom position according to its parent.
     * @see ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    public final synchronized void onLayout(final boolean changed,
                                         final int left, final int top,
                                         final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.adapter == null) {
            return;
        }
        if (this.dataChanged) {

            this.dataChanged = false;

        }
        this.invalidate();

        if (this.scroller.computeScrollOffset()) {
            //Get the current coordinates
            this.scrollX = this.scroller.getCurrX();
        }
        // A falling scroller x moves children right: lastScrollX 500 and scrollX 420 give dx 80.
        final int dx = this.lastScrollX - this.scrollX;
        // Removing first fills recycledViews for fillList. Filling before positioning lays out new
        // children in the same pass.
        this.removeOffscreenViews(dx);
        this.fillList(dx);
        this.positionChildren(dx);
        // Distance counts in either direction.
        this.remainingScroll -= Math.abs(dx);
        this.lastScrollX = this.scrollX;

        // While the scroller is still running, another layout is posted so each frame advances the
        // children.
        if (this.scroller.computeScrollOffset()) {
            this.post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });

        } else if (this.scrollPending) {

            if (this.remainingScroll <= 0) {

                // Scrolled to the last image; there is no callback to notify:
                this.scrollPending = false;

            } else {

                // Continue scrolling by the remaining distance:
                this.post(new Runnable() {
                    public void run() {
                        // A negative distance lowers scrollX, which gives a positive dx on the
                        // next layout.
                        getScroller().startScroll(scrollX, 0, -remainingScroll, 0);
                        requestLayout();
                    }
                });
            }
        }
    }

    /**
     * Accepts an event-callback; the callback is not stored.
     *
     * @param callback The event-callback.
     */
    public void setCallback(final Callback callback) {
    }

    /**
     * Adjusts the indices so that the list continues at the given position.
     *
     * @param position The position to continue at.
     */
    @Override
    public void setSelection(final int position) {
        // The result is firstPosition = position-1 and nextPosition = position; a non-positive
        // position leaves -1 and 0. Existing children are not removed.
        this.firstPosition = -1;
        this.nextPosition = 0;
        for (int i = 0; i < position; i++) {
            this.firstPosition++;
            this.nextPosition++;
        }
    }

    /**
     * Callback for list events.
     */
    public interface Callback {

    }

    public ListAdapter getAdapter() {
        return this.adapter;

    }

    public void setAdapter(final ListAdapter adapter) {
        // Detaching from the old adapter stops its changes from triggering layouts here. The new
        // adapter then starts at position 0 and is centered again.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.dataObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(this.dataObserver);
        synchronized (this) {
            this.needsInitialCenter = true;
            this.reset();
            this.removeAllViewsInLayout();
            this.requestLayout();
        }
    }

    /**
     * The data-adapter will notify the list view on changes.
     */
    public final DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public final void onChanged() {
            synchronized (ClassHorizontalList.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public final void onInvalidated() {
            // Unlike onChanged, this drops all children and indices, as setAdapter does.
            synchronized (ClassHorizontalList.this) {
                needsInitialCenter = true;

                reset();
                removeAllViewsInLayout();
                requestLayout();
            }
            invalidate();
            requestLayout();
        }

    };
}
