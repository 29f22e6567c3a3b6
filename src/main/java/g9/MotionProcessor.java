/*
 * Scores motion in preview frames, reading the first width times height bytes as luminance.
 * process averages a 16 by 12 grid and compares it with the grid kept from the last call. It also
 * keeps a running mean of the change, which historicalThreshold can use to raise the bar. reset
 * clears that memory, so the next frame only sets a new baseline.
 */
package g9;

/**
 * Compares each preview frame with the one before it: the mean luminance of every grid cell that
 * the mask leaves on, cell by cell.
 */
public class MotionProcessor {

    public static class State {
        /** Highest cell change (0..255) seen since the alert began. */
        public int maxLevel;
    }

    public static final int ROWS = 12, COLS = 16;

    public State state = new State();
    /** 1..100, higher finds smaller changes. */
    public int sensitivity = 50;
    public boolean autoSensitivity;
    public boolean[][] mask;
    public int[] previous;
    /** Running mean of the frame-to-frame change, the scene's own noise. */
    public float historical;
    public long startTime;

    public void reset() {
        previous = null;
        historical = 0;
        startTime = System.currentTimeMillis();
    }

    /** The change a cell needs to count as motion. */
    public float immediateThreshold() {
        int level = sensitivity <= 0 ? 50 : Math.min(100, sensitivity);
        // e.g. sensitivity 50 needs a change above 29, 100 above 4, and 1 above 53.5; values of 0
        // or less count as 50.
        return 4 + (100 - level) * 0.5f;
    }

    public float historicalThreshold() {
        // When off, this returns 0 and only the immediate threshold counts.
        return autoSensitivity ? historical * 3 : 0;
    }

    /**
     * @return {largest changed cell level (0 if none), sum of cell changes, mean change}, or null for the first frame
     */
    public int[] process(byte[] frame, int width, int height) {
        // Short frames are skipped without replacing the stored grid.
        if (width <= 0 || height <= 0 || frame.length < width * height) {
            return null;
        }
        int[] cells = new int[ROWS * COLS];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int x0 = col * width / COLS, x1 = (col + 1) * width / COLS;
                int y0 = row * height / ROWS, y1 = (row + 1) * height / ROWS;
                long sum = 0;
                int count = 0;
                // Every second pixel in each direction is sampled, a quarter of each cell.
                for (int y = y0; y < y1; y += 2) {
                    for (int x = x0; x < x1; x += 2) {
                        sum += frame[y * width + x] & 0xff;
                        count++;
                    }
                }
                cells[row * COLS + col] = count == 0 ? 0 : (int) (sum / count);
            }
        }
        int[] last = previous;
        // Stored before the null check, so the first frame after reset becomes the baseline.
        previous = cells;
        if (last == null) {
            return null;
        }
        float threshold = Math.max(immediateThreshold(), historicalThreshold());
        int level = 0;
        long total = 0;
        int used = 0;
        for (int i = 0; i < cells.length; i++) {
            boolean[][] m = mask;
            // A mask with the wrong row count is ignored; a false entry leaves the cell out of
            // level, total and mean.
            if (m != null && m.length == ROWS && !m[i / COLS][i % COLS]) {
                continue;
            }
            int change = Math.abs(cells[i] - last[i]);
            total += change;
            used++;
            if (change > threshold && change > level) {
                level = change;
            }
        }
        int mean = used == 0 ? 0 : (int) (total / used);
        // e.g. historical 10 and mean 30 give 11; from 0 it takes the mean directly.
        historical = historical == 0 ? mean : historical * 0.95f + mean * 0.05f;
        return new int[]{level, (int) total, mean};
    }
}
