/*
 * Ties a seek bar to a MediaPlayerControl in both directions. A main-thread runnable maps the
 * playback position to bar progress and reposts itself every 250 ms while playing, and user drags
 * map progress back to a seek. The control is read again on every use, so it can be set or
 * replaced after start.
 */
package db;

import android.os.Handler;
import android.os.Looper;
import android.widget.MediaController;
import android.widget.SeekBar;

/**
 * Keeps a seek bar in step with a player and lets the user seek with it.
 */
public class SeekBarController implements SeekBar.OnSeekBarChangeListener {

    public final SeekBar seekBar;
    public MediaController.MediaPlayerControl mediaController;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            MediaController.MediaPlayerControl player = mediaController;
            if (player != null && player.getDuration() > 0) {
                // Computed in long to avoid int overflow: max 1000, position 30000 ms and duration
                // 120000 ms give progress 250. A duration of 0 or less is skipped, so nothing
                // divides by zero.
                seekBar.setProgress((int) ((long) seekBar.getMax() * player.getCurrentPosition() / player.getDuration()));
            }
            // Polling ends by itself when playback pauses or ends, and nothing reposts it until
            // startUpdates is called.
            if (player != null && player.isPlaying()) handler.postDelayed(this, 250);
        }
    };

    public SeekBarController(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    // Takes the user's seeks and starts following the player.
    public void start() {
        if (seekBar != null) seekBar.setOnSeekBarChangeListener(this);
        startUpdates();
    }

    public void stop() {
        handler.removeCallbacks(update);
    }

    // Follows the player again (after play or resume).
    public void startUpdates() {
        if (seekBar == null) return;
        // Removing before posting keeps a single update chain, however often this is called.
        handler.removeCallbacks(update);
        handler.post(update);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        MediaController.MediaPlayerControl player = mediaController;
        // Only user moves seek. The timer's own setProgress calls arrive with fromUser false and
        // are ignored.
        if (fromUser && player != null && player.getDuration() > 0) {
            // For example, progress 250 of 1000 on a 120000 ms video seeks to 30000 ms.
            player.seekTo((int) ((long) player.getDuration() * progress / bar.getMax()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Once the drag ends, the bar is refreshed from the player, and polling continues if it is
        // playing.
        startUpdates();
    }
}
