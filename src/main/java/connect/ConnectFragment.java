/*
 * Shows the shared step layout with only the connecting message set. Its button and progress
 * indicator keep the layout's defaults, unlike the completion step, which changes them.
 */
package connect;

import android.view.View;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Install step: the device's shadow is told the Wi-Fi and the owner over IoT. */
public class ConnectFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        message(view, R.string.install_connecting);
    }
}
