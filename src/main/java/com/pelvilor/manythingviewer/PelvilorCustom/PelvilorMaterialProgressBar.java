/*
 * Fills a rectangle from the view's left edge across the fraction of its width held in progress,
 * in a colour read from resources when the view is built.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvilor.manythingviewer.R;

/**
 * Flat progress bar: the done part (0..1 of the width) in the brand colour.
 */
public class PelvilorMaterialProgressBar extends View
{
    public final Paint paint = new Paint();
    /**
     * Public, so writing it directly skips both the clamp and the redraw; setProgress is the path
     * that keeps it within 0..1.
     */
    public float progress;

    public PelvilorMaterialProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.pelvilor_blue));
    }

    public void setProgress(float progress)
    {
        // Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0, and the drawn width never passes
        // the view's edges.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
