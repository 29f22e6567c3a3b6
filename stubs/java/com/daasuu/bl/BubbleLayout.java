// Stand-in for the BubbleLayout library (not served here): a frame drawn as a rounded bubble with an arrow.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    public enum ArrowDirection { LEFT, RIGHT, TOP, BOTTOM }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float arrow;
    private ArrowDirection arrowDirection = ArrowDirection.LEFT;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        // The attributes reach only FrameLayout, so the bubble is always white with an 8 dp arrow
        // on the left until setArrowDirection is called. The BubbleLayout library instead reads
        // the colour, sizes and direction from the layout's attributes.
        super(context, attrs);
        arrow = 8 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setArrowDirection(arrowDirection);
    }

    // The arrow's side; the content is padded away from it.
    public void setArrowDirection(ArrowDirection direction) {
        arrowDirection = direction;
        int a = (int) arrow;
        setPadding(a + (direction == ArrowDirection.LEFT ? a : 0), a + (direction == ArrowDirection.TOP ? a : 0),
                a + (direction == ArrowDirection.RIGHT ? a : 0), a + (direction == ArrowDirection.BOTTOM ? a : 0));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        RectF body = new RectF(arrowDirection == ArrowDirection.LEFT ? arrow : 0, arrowDirection == ArrowDirection.TOP ? arrow : 0,
                w - (arrowDirection == ArrowDirection.RIGHT ? arrow : 0), h - (arrowDirection == ArrowDirection.BOTTOM ? arrow : 0));
        canvas.drawRoundRect(body, arrow, arrow, paint);
        Path tip = new Path();
        switch (arrowDirection) {
            case BOTTOM: tip.moveTo(w / 2 - arrow, body.bottom); tip.lineTo(w / 2, h); tip.lineTo(w / 2 + arrow, body.bottom); break;
            case TOP: tip.moveTo(w / 2 - arrow, body.top); tip.lineTo(w / 2, 0); tip.lineTo(w / 2 + arrow, body.top); break;
            case LEFT: tip.moveTo(body.left, h / 2 - arrow); tip.lineTo(0, h / 2); tip.lineTo(body.left, h / 2 + arrow); break;
            default: tip.moveTo(body.right, h / 2 - arrow); tip.lineTo(w, h / 2); tip.lineTo(body.right, h / 2 + arrow); break;
        }
        tip.close();
        canvas.drawPath(tip, paint);
        super.onDraw(canvas);
    }
}
