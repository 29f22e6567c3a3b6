/*
 * Shows each string of a fixed array as one single-line platform list row in a RecyclerView. The
 * row count and the row contents come straight from the array.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of names, one row each.
 */
public class DeviceNameAdapter extends RecyclerView.Adapter<DeviceNameAdapter.Holder> {
    public final String[] names;

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView name;

        public Holder(View view) {
            super(view);
            // The root view of simple_list_item_1 is a TextView, so the cast holds.
            name = (TextView) view;
        }
    }

    public DeviceNameAdapter(String[] names) {
        this.names = names;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(names[position]);
    }

    @Override
    public int getItemCount() {
        // The array is held by reference, not copied, so its length fixes the row count. Changed
        // elements show after a rebind.
        return names.length;
    }
}
