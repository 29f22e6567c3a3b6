/*
 * Reuses the common step layout and adapts it for the end of the install: it sets the completion
 * message, shows the step button with a new label, and hides the progress indicator.
 */
package complete;

import android.view.View;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Last install step: the device is installed; Done opens the camera list. */
public class CompleteFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        message(view, R.string.install_complete);
        // Shows the shared layout's button explicitly, so this step does not depend on the
        // layout's default visibility for it.
        view.findViewById(R.id.install_button).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.install_button)).setText(R.string.done);
        view.findViewById(R.id.install_progress).setVisibility(View.GONE);
        view.findViewById(R.id.install_button).setOnClickListener(v -> presenter.openCameras());
    }
}
