/*
 * Template for install step screens. onCreateView takes the navigator from the host, attaches the
 * presenter, inflates the subclass's layout and then lets the subclass bind it. onResume registers
 * the fragment as the host's current step, so the host must be both an InstallNavigator and a
 * BaseInstallActivity.
 */
package steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import base.BaseInstallActivity;
import install.InstallContract;
import install.InstallNavigator;

/** One install step: its layout, the host's navigator and presenter. */
public abstract class BaseStepFragment extends Fragment {
    public InstallNavigator navigator;
    public InstallContract presenter;

    public abstract int layout();

    public abstract void bind(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not an InstallNavigator.
        navigator = (InstallNavigator) requireActivity();
        presenter = navigator.getPresenter();
        // Attached before bind, so subclasses can already use the presenter while binding.
        presenter.attach(navigator);
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(layout(), container, false);
        bind(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseInstallActivity) requireActivity()).setCurrentFragment(this);
    }

    /** The message step's text. */
    public void message(View view, int text) {
        ((TextView) view.findViewById(com.pelvilor.manythingviewer.R.id.install_message)).setText(text);
    }
}
