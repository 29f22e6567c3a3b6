/*
 * Wires each PTZ button to the presenter, with behaviour that depends on mode. In mode 0 a move
 * lasts while the button is held. In mode 1 a press starts a move and the next press on any button
 * stops it.
 */
package ptz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.pelvilor.manythingviewer.R;

/**
 * The PTZ panel: four direction buttons and zoom in/out (a move while held, or until the next tap in
 * continuous mode 1), and the continuous mode switch.
 */
public class PtzView {
    public final Activity activity;
    public final View root;
    public final SharedPreferences prefs;
    public final Switch continuousSwitch;
    /**
     * 0 for hold-to-move, 1 for continuous; set by ContinuousModeListener.
     */
    public int mode;
    public PtzPresenter presenter;

    public PtzView(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        continuousSwitch = (Switch) root.findViewById(R.id.ptzContinuousSwitch);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void attach(PtzPresenter presenter) {
        this.presenter = presenter;
        int[] ids = {R.id.ptzUp, R.id.ptzDown, R.id.ptzLeft, R.id.ptzRight, R.id.ptzZoomIn, R.id.ptzZoomOut};
        final String[] directions = {"up", "down", "left", "right", "zoom_in", "zoom_out"};
        for (int i = 0; i < ids.length; i++) {
            final String direction = directions[i];
            root.findViewById(ids[i]).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // In continuous mode, a press while moving only stops, even on a different
                        // direction; a second press is needed to start the new move.
                        if (mode == 1 && PtzView.this.presenter.moving) PtzView.this.presenter.stop();
                        else PtzView.this.presenter.move(direction);
                    } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mode == 0) {
                        // In continuous mode, lifting the finger does nothing, so the move goes
                        // on.
                        PtzView.this.presenter.stop();
                    }
                    // Returning true claims the gesture, so this listener also gets the UP or
                    // CANCEL that ends a hold.
                    return true;
                }
            });
        }
    }
}
