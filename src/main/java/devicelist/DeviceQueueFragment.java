/*
 * An install step that shows the collected device names in a simple list. On Next it passes their
 * count to the navigator's Wi-Fi result screen.
 */
package devicelist;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.List;

import devicequeue.DeviceQueue;
import steps.BaseStepFragment;

/** Install step: the cameras added to the account; Next goes on. */
public class DeviceQueueFragment extends BaseStepFragment {
    public DeviceQueue queue;
    /**
     * The adapter wraps this list itself, so names added after bind appear only once the adapter
     * is told of the change.
     */
    public List<String> devices = new ArrayList<>();

    @Override
    public int layout() {
        return R.layout.fragment_device_queue;
    }

    @Override
    public void bind(View view) {
        ((ListView) view.findViewById(R.id.device_queue_list)).setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, devices));
        view.findViewById(R.id.device_queue_next).setOnClickListener(v -> navigator.showWifiResult(devices.size()));
    }
}
