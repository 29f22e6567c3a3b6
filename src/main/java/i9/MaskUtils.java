/*
 * Helpers that load the saved mask string, mirror it row by row and expand it into the ROWS by
 * COLS boolean grid the motion processor takes.
 */
package i9;

import android.content.SharedPreferences;

import g9.MotionProcessor;

/**
 * Detection mask: one character per grid cell, row by row ('0' = ignore the cell); an empty mask
 * watches the whole picture.
 */
public class MaskUtils {

    public static String loadMask(SharedPreferences preferences) {
        // A null preferences object or a missing key gives the empty mask.
        return preferences == null ? "" : preferences.getString("DetectionMask", "");
    }

    /** Mirrors the mask left to right (front camera pictures are mirrored). */
    public static String mirrorMask(String mask) {
        int cols = MotionProcessor.COLS;
        // A null or wrong-length mask, the empty one included, comes back unchanged.
        if (mask == null || mask.length() != MotionProcessor.ROWS * cols) {
            return mask;
        }
        StringBuilder mirrored = new StringBuilder();
        for (int row = 0; row < MotionProcessor.ROWS; row++) {
            // Each row is reversed on its own, e.g. a row reading 1100 becomes 0011.
            mirrored.append(new StringBuilder(mask.substring(row * cols, (row + 1) * cols)).reverse());
        }
        return mirrored.toString();
    }

    public static boolean[][] toGrid(String mask) {
        boolean[][] grid = new boolean[MotionProcessor.ROWS][MotionProcessor.COLS];
        // A null or wrong-length mask marks every cell, so the whole picture is watched.
        boolean full = mask == null || mask.length() != MotionProcessor.ROWS * MotionProcessor.COLS;
        for (int row = 0; row < MotionProcessor.ROWS; row++) {
            for (int col = 0; col < MotionProcessor.COLS; col++) {
                // Any character except '0' watches the cell; cell (row, col) is character row *
                // COLS + col.
                grid[row][col] = full || mask.charAt(row * MotionProcessor.COLS + col) != '0';
            }
        }
        return grid;
    }
}
