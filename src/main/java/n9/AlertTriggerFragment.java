/*
 * Lets the user pick the alert trigger type. The pick is stored in ruleDefaults.cameraParameters
 * and sent to the camera on a background thread.
 */
package n9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.Activities.CameraParameterUpdateThread;
import com.pelvilor.manythingviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

import ka.CameraSettings;

/**
 * What triggers the camera's alerts (trigger_type 0 the app's detection, 1 the camera's, 2 both):
 * a pick is sent to the camera.
 */
public class AlertTriggerFragment extends Fragment {
    public CameraSettings ruleDefaults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_trigger, container, false);
        final int[] ids = {R.id.triggerApp, R.id.triggerCamera, R.id.triggerBoth};
        // A missing ruleDefaults or key means 0. The value is clamped to 0..2 before choosing the
        // radio button, so a stored 5 checks triggerBoth and -1 checks triggerApp.
        int current = ruleDefaults == null ? 0 : ruleDefaults.cameraParameters.optInt("trigger_type", 0);
        ((RadioButton) view.findViewById(ids[Math.max(0, Math.min(2, current))])).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.triggerGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the camera or both buttons maps to 0, the app's detection.
                int type = checkedId == R.id.triggerCamera ? 1 : checkedId == R.id.triggerBoth ? 2 : 0;
                try {
                    // The local copy is updated first, and only the changed key goes to
                    // CameraParameterUpdateThread.
                    ruleDefaults.cameraParameters.put("trigger_type", type);
                    new CameraParameterUpdateThread(null, new JSONObject().put("trigger_type", type)).start();
                } catch (JSONException e) {
                    e.toString();
                }
            }
        });
        return view;
    }
}
