/*
 * Keeps the continuous mode switch, the view's mode and the saved "ContinuousModeState" in step.
 * It stops any move under way, since that move was started under the other mode.
 */
package ptz;

import android.widget.CompoundButton;

/**
 * The continuous mode switch: kept in ContinuousModeState; a move under way stops.
 */
public class ContinuousModeListener implements CompoundButton.OnCheckedChangeListener {
    public final PtzView view;
    public final PtzPresenter presenter;

    public ContinuousModeListener(PtzView view, PtzPresenter presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        view.mode = checked ? 1 : 0;
        view.prefs.edit().putBoolean("ContinuousModeState", checked).apply();
        // Without this stop, a hold-mode move could keep running with no finger lift left to end
        // it.
        if (presenter.moving) presenter.stop();
    }
}
