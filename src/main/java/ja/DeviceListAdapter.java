/*
 * Adapter over the caller's device list. Each getItemCount call rebuilds shown from devices
 * through matches, and binding, item IDs and drags take their positions from shown. A drag edits
 * devices in place; a finished move renumbers the devices, orders the app session's list the same
 * way and saves it. The add-camera panel (type 1, id -1) passes every filter, has no hide button
 * or handle, and stays out of the drag range.
 */
package ja;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;
import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.Comparator;

import k9.HomeActivity;
import ka.AppSession;
import ka.CameraSettings;
import ka.ImageLoaders;

/** The device list, grid and tile adapter: search text and tag/site/status filter, tap, hide and drag to reorder. */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.Holder> implements DraggableItemAdapter<DeviceListAdapter.Holder> {

    public interface DeviceClickListener {
        void onHide(CameraSettings device);
    }

    public final Context context;
    public final ArrayList<CameraSettings> devices;
    /**
     * Positions the RecyclerView passes index into this list, not into devices.
     */
    public final ArrayList<CameraSettings> shown = new ArrayList<>();
    public String searchText = "";
    /**
     * 0 shows list rows; any other value shows grid cells, with taller pictures for 2.
     */
    public int viewMode;
    /**
     * Called without a null check, so it must be set before a hide button is tapped.
     */
    public DeviceClickListener hideListener;
    // One filter at a time from the filter popup (its menu title): kind 0 tag, 1 site (its cloud IDs), 2 online, 3 offline
    public int filterKind = -1;
    public String filterValue;
    public ArrayList<String> filterCloudIds;

    public DeviceListAdapter(ActivityDeviceList activity, ArrayList<CameraSettings> devices) {
        this.context = activity;
        this.devices = devices;
        setHasStableIds(true);
    }

    public static class Holder extends AbstractDraggableItemViewHolder {
        public final TextView name, status, hide;
        public final ImageView snapshot;
        public final View dragHandle;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.deviceName);
            status = view.findViewById(R.id.deviceStatus);
            hide = view.findViewById(R.id.hideButton);
            snapshot = view.findViewById(R.id.snapshot);
            dragHandle = view.findViewById(R.id.dragHandle);
        }
    }

    public final boolean matches(CameraSettings device) {
        if (device.type == 1 && "-1".equals(device.id)) return true;
        // With search text, a device without a name never matches.
        if (searchText != null && !searchText.isEmpty() && (device.name == null || !device.name.toLowerCase().contains(searchText.toLowerCase()))) return false;
        if (filterKind == 0) {
            for (int i = 0; device.tags != null && i < device.tags.length(); i++) if (filterValue.equals(device.tags.optString(i))) return true;
            return false;
        }
        // filterCloudIds must be set whenever filterKind is 1.
        if (filterKind == 1) return filterCloudIds.contains(device.deviceId);
        // Statuses 1, 2 and 9 match kind 3; every other status matches kind 2.
        if (filterKind >= 2) return (device.status == 1 || device.status == 2 || device.status == 9) == (filterKind == 3);
        return true;
    }

    @Override
    public int getItemCount() {
        // Rebuilt on every call, since RecyclerView asks for the count before binding, so shown
        // follows the current search and filter.
        shown.clear();
        for (CameraSettings device : devices) if (matches(device)) shown.add(device);
        return shown.size();
    }

    @Override
    public long getItemId(int position) {
        // The hash of the device id, or the position for a device without one.
        return shown.get(position).id == null ? position : shown.get(position).id.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return viewMode == 0 ? 0 : 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.device_list_row : R.layout.device_grid_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final CameraSettings device = shown.get(position);
        final boolean plus = device.type == 1 && "-1".equals(device.id);
        // The list screen reads this tag as the index into its device list
        holder.itemView.setTag(devices.indexOf(device));
        holder.name.setText(plus ? context.getString(R.string.device_list_add_camera) : device.name);
        holder.status.setText(plus ? "+" : CameraSettings.statusName(device.status));
        holder.hide.setVisibility(plus ? View.GONE : View.VISIBLE);
        holder.dragHandle.setVisibility(plus ? View.GONE : View.VISIBLE);
        // E.g. at density 2 the picture is 440 px high in mode 2 and 220 px in the other grid
        // modes.
        if (viewMode != 0)
            holder.snapshot.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * (viewMode == 2 ? 220 : 110));
        // Clears a recycled view's old picture before the new one loads.
        holder.snapshot.setImageDrawable(null);
        if (!plus && device.stillsUrl != null) ImageLoaders.getInstance().displayImage(device.stillsUrl, holder.snapshot);
        holder.hide.setOnClickListener(v -> hideListener.onHide(device));
        holder.itemView.setOnClickListener(v -> {
            if (plus) {
                context.startActivity(new Intent(context, ActivityWebScreens.class).putExtra("type", 50));
            } else {
                // The camera screens read the selected camera from here
                HomeActivity.currentDevice = device;
                context.startActivity(new Intent(context, com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream.class));
            }
        });
    }

    @Override
    public boolean onCheckCanStartDrag(Holder holder, int position, int x, int y) {
        View handle = holder.dragHandle;
        // A drag starts only from a touch inside a visible handle, so the add panel never drags.
        return handle.getVisibility() == View.VISIBLE && x >= handle.getLeft() && x < handle.getRight() && y >= handle.getTop() && y < handle.getBottom();
    }

    /**
     * The range ends at getItemCount() - 2, a call that also rebuilds shown; e.g. four cameras and
     * the panel give a count of 5 and a range of 0..3.
     */
    @Override
    public ItemDraggableRange onGetItemDraggableRange(Holder holder, int position) {
        // The add-camera panel stays last
        return new ItemDraggableRange(0, getItemCount() - 2);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        CameraSettings moved = shown.get(fromPosition);
        // Mapped through devices because a filter may hide items between the two positions.
        int target = devices.indexOf(shown.get(toPosition));
        // E.g. with devices A, B, C, moving A onto C finds target 2, removes A and inserts at 2,
        // giving B, C, A; moving C onto A gives C, A, B.
        devices.remove(moved);
        devices.add(target, moved);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        if (result && fromPosition != toPosition) {
            // Only a real move renumbers every device by its new index.
            for (int i = 0; i < devices.size(); i++) devices.get(i).setOrder(i);
            // Session devices are ordered by their index in this list; any missing from it get -1
            // and sort first.
            AppSession.instance.devices.sort(Comparator.comparingInt(devices::indexOf));
            AppSession.instance.save();
        }
        // Rebinds in every case, so the row tags hold the new indices.
        notifyDataSetChanged();
    }
}
