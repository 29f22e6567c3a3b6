/*
 * Install step that reports how many devices joined the Wi-Fi. bind fills the shared install-step
 * layout with a plural message built from count, which picks both the plural form and the printed
 * number. It then shows the button in place of the progress indicator and wires it to
 * presenter.done().
 */
package wifiresult;

import android.view.View;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** Install step: how many devices joined the Wi-Fi; Next goes on to the last step. */
public class WifiResultFragment extends BaseStepFragment {
    /**
     * Read only in bind, so it must be set before the view is bound.
     */
    public int count;

    @Override
    public int layout() {
        return R.layout.fragment_install_step;
    }

    @Override
    public void bind(View view) {
        ((TextView) view.findViewById(R.id.install_message)).setText(getResources().getQuantityString(R.plurals.install_wifi_result, count, count));
        view.findViewById(R.id.install_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.install_progress).setVisibility(View.GONE);
        view.findViewById(R.id.install_button).setOnClickListener(v -> presenter.done());
    }
}
