/*
 * An install step that shows the shared step layout with the pairing message.
 */
package pairing;

import android.view.View;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Install step: the device is added to the account's cameras. */
public class PairingFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        message(view, R.string.install_pairing);
    }
}
