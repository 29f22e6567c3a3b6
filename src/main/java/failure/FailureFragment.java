/*
 * Install step shown after a failure. It reuses the generic step layout, shows the failure
 * message, turns the button into Try again and hides the spinner. Pressing the button asks the
 * presenter to retry.
 */
package failure;

import android.view.View;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Install step shown when a step failed; Try again goes back to the cloud ID. */
public class FailureFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        message(view, R.string.install_failed);
        view.findViewById(R.id.install_button).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.install_button)).setText(R.string.try_again);
        view.findViewById(R.id.install_progress).setVisibility(View.GONE);
        view.findViewById(R.id.install_button).setOnClickListener(v -> presenter.retry());
    }
}
