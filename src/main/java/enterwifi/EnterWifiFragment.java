/*
 * Install step that collects the Wi-Fi name and password and hands them to the step presenter once
 * a name is given.
 */
package enterwifi;

import android.view.View;
import android.widget.EditText;

import com.pelvilor.manythingviewer.R;

import steps.BaseStepFragment;

/** First install step: the Wi-Fi the device is to join. */
public class EnterWifiFragment extends BaseStepFragment {
    @Override
    public int layout() {
        return R.layout.fragment_enter_wifi;
    }

    @Override
    public void bind(View view) {
        final EditText ssid = view.findViewById(R.id.wifi_ssid), password = view.findViewById(R.id.wifi_password);
        view.findViewById(R.id.wifi_next).setOnClickListener(v -> {
            // The name is trimmed for both the check and the submit, but the password goes on
            // exactly as typed.
            if (ssid.getText().toString().trim().isEmpty()) ssid.setError(getString(R.string.install_enter_wifi));
            else presenter.submitWifi(ssid.getText().toString().trim(), password.getText().toString());
        });
    }
}
