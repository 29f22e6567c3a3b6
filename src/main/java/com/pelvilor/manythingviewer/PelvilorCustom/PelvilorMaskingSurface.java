/*
 * Draws a grid over the whole view, darkening each cell that is off and drawing the cell borders,
 * and edits that grid from touches. The public boolean grid is replaced from a string by setMask
 * and read back by getMask as one '1' or '0' per cell, row by row. A touch down picks the new
 * state as the opposite of the cell touched. Every later event of the same gesture writes that
 * state into the cell under the finger and sets the shared static changed flag.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import g9.MotionProcessor;
import i9.MaskUtils;

/**
 * The detection mask over the picture, in the motion detector's grid: a touch switches the cell under it, a drag
 * gives the cells it crosses the same state. Dark cells are ignored.
 */
public class PelvilorMaskingSurface extends View {

    /** The user changed the mask since it was loaded. */
    public static boolean maskChanged;

    /**
     * Starts as the grid MaskUtils builds for an empty mask. onDraw and onTouchEvent index it up
     * to MotionProcessor.ROWS and COLS, so any grid assigned must have at least that many rows and
     * columns.
     */
    public boolean[][] cells = MaskUtils.toGrid("");
    /**
     * The state painted during the current gesture, chosen at ACTION_DOWN and kept for the whole
     * drag.
     */
    private boolean painting;
    private final Paint off = new Paint(), line = new Paint();

    public PelvilorMaskingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        off.setColor(Color.argb(170, 0, 0, 0));
        line.setColor(Color.argb(120, 255, 255, 255));
    }

    /** The DetectionMask format: one character per cell, row by row, '0' = ignored. */
    public void setMask(String mask) {
        cells = MaskUtils.toGrid(mask);
        invalidate();
    }

    public String getMask() {
        StringBuilder mask = new StringBuilder();
        for (boolean[] row : cells) for (boolean on : row) mask.append(on ? '1' : '0');
        return mask.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cell sizes are floats so the grid spans the full view without rounding gaps; for
        // example, a 1000 px wide view with 16 columns gives 62.5 px cells.
        float w = getWidth() / (float) MotionProcessor.COLS, h = getHeight() / (float) MotionProcessor.ROWS;
        for (int r = 0; r < MotionProcessor.ROWS; r++) {
            for (int c = 0; c < MotionProcessor.COLS; c++) {
                if (!cells[r][c]) canvas.drawRect(c * w, r * h, (c + 1) * w, (r + 1) * h, off);
            }
            // Each row line is drawn at the row's top edge, so the view's top edge gets a line and
            // its bottom edge does not; columns below work the same way.
            canvas.drawLine(0, r * h, getWidth(), r * h, line);
        }
        for (int c = 0; c < MotionProcessor.COLS; c++) canvas.drawLine(c * w, 0, c * w, getHeight(), line);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch to a cell: x = 300 on a 1000 px view with 10 columns gives column 3. The
        // cast truncates toward zero, so an x just left of the view still gives column 0.
        int c = (int) (event.getX() * MotionProcessor.COLS / getWidth());
        int r = (int) (event.getY() * MotionProcessor.ROWS / getHeight());
        // Events outside the grid are still consumed, so the rest of the gesture keeps arriving,
        // but they change nothing.
        if (r < 0 || c < 0 || r >= MotionProcessor.ROWS || c >= MotionProcessor.COLS) return true;
        // Only the first touch decides: starting on an on cell paints off, and starting on an off
        // cell paints on, until the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) painting = !cells[r][c];
        // Redraws and sets the flag only on a real change, so dragging back over cells already
        // painted does no work.
        if (cells[r][c] != painting) {
            cells[r][c] = painting;
            maskChanged = true;
            invalidate();
        }
        // Returns true for every action so this view keeps receiving the rest of the gesture.
        return true;
    }
}
