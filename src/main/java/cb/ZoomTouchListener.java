/*
 * Every touch goes first to the ScaleGestureDetector, whose onScale multiplies scale, clamps it
 * between minScale and maxScale and applies it. onTouch then tracks the pointer for panning and
 * for the swipe test. Both paths share scale, the down and last positions and the scaled flag, and
 * every change to the view goes through apply. Both limits start at 1, so pinching does nothing
 * until the owner raises maxScale.
 */
package cb;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import xa.ZoomableView;

/**
 * Touches over the player: two fingers zoom the player view between its scale limits, one finger pans a zoomed
 * view; unzoomed, a horizontal swipe asks the callback for the next or previous event.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    // A swipe is a horizontal move of at least this many dp, wider than it is high.
    public static final float SWIPE_DP = 60f;

    public ZoomableView zoomView;
    public float minScale = 1f;
    public float maxScale = 1f;
    public SwipeCallback callback;
    public final float swipeDistance;
    public final ScaleGestureDetector scaleDetector;
    public float scale = 1f;
    /**
     * The down values mark where the gesture began, for the swipe test; the last values hold the
     * previous move point, for the pan steps.
     */
    public float downX, downY, lastX, lastY;
    /**
     * Set by any pinch during a gesture, so lifting the fingers after a pinch is not taken as a
     * swipe.
     */
    public boolean scaled;

    public ZoomTouchListener(Context context) {
        // Example: 60 dp at a density of 2.0 gives 120 px.
        swipeDistance = SWIPE_DP * context.getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                scaled = true;
                apply(0, 0);
                return true;
            }
        });
    }

    // Back to the unzoomed, centred view.
    public void resetZoom() {
        scale = 1f;
        View view = (View) zoomView;
        if (view != null) {
            view.setTranslationX(0);
            view.setTranslationY(0);
        }
        apply(0, 0);
    }

    // Scales the view and moves it by (dx, dy), keeping its edges over the frame.
    public void apply(float dx, float dy) {
        View view = (View) zoomView;
        if (view == null) return;
        view.setScaleX(scale);
        view.setScaleY(scale);
        // The pan room is half the extra size on each side. A 1000 px wide view at scale 2 may
        // shift ±500 px; at scale 1 the room is 0, which pins the view centred.
        float maxX = view.getWidth() * (scale - 1) / 2, maxY = view.getHeight() * (scale - 1) / 2;
        view.setTranslationX(Math.max(-maxX, Math.min(maxX, view.getTranslationX() + dx)));
        view.setTranslationY(Math.max(-maxY, Math.min(maxY, view.getTranslationY() + dy)));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                scaled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point is updated on every move, pinches included, so the first pan step
                // after a pinch does not jump.
                if (event.getPointerCount() == 1 && scale > 1f) apply(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Example: with swipeDistance at 120 px, a lift 150 px to the right and 20 px down
                // reports 0, while a lift 100 px to the right reports nothing.
                if (!scaled && scale <= 1f && callback != null && Math.abs(dx) >= swipeDistance && Math.abs(dx) > Math.abs(dy)) {
                    // A move to the right brings the next event in from the left.
                    callback.swipeToEvent(dx > 0 ? 0 : 1);
                }
                break;
        }
        // Consuming every event keeps the later moves and the final up coming to this listener.
        return true;
    }
}
