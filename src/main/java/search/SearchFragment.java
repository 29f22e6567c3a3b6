/*
 * Shows the searching message in the shared install-step layout; BaseStepFragment inflates
 * layout() first and then calls bind with the new view.
 */
package search;

import android.view.View;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Install step: the device is looked up by its cloud ID. */
public class SearchFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        message(view, R.string.install_searching);
    }
}
