/*
 * Wizard step that shows progress while it polls the activity every 250 ms on the main thread.
 * Once discoveredAdapters is set, it pops itself from the back stack and matches pendingHostname.
 * Polling starts in onResume and stops in onPause, so it never runs while the step is hidden.
 */
package r9;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvilor.manythingviewer.Activities.CAInstallation.CAInstallationActivity;
import com.pelvilor.manythingviewer.R;

import k9.WizardFragment;

/** Shown while the LAN search runs; when it ends, this step goes and the cloud ID given is matched. */
public class DiscoveryProgressFragment extends WizardFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            CAInstallationActivity wizard = (CAInstallationActivity) getActivity();
            // The step may be detached between posts; polling then stops without rescheduling.
            if (wizard == null) return;
            if (wizard.discoveredAdapters == null) {
                handler.postDelayed(this, 250);
                return;
            }
            // Popped first so this step is off the back stack before matchCloudAdapter moves the
            // wizard on.
            wizard.getSupportFragmentManager().popBackStack();
            wizard.matchCloudAdapter(wizard.pendingHostname);
        }
    };

    public interface DiscoveryProgressListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = step(inflater, container, getString(R.string.ca_searching));
        show(view, R.id.ca_step_progress);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(check);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(check);
    }
}
