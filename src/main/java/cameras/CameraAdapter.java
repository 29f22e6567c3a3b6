/*
 * Adapter over a list of CloudAdapter objects that shows each one's label in a row. The list
 * belongs to the caller, which adds items and calls notifyDataSetChanged. The type field chooses
 * the row layout: 1 gives a checkable row tied to the camera's selected flag, and any other value
 * gives a plain text row.
 */
package cameras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of cameras found on the network. Rows of type 1 (third-party cameras) are checkable: a tap
 * toggles the camera's selected flag.
 */
public class CameraAdapter extends BaseAdapter
{
    public final Context context;
    public final ArrayList<CloudAdapter> cameras;
    /**
     * Read on every getView. Set it before the list is first drawn, because recycled rows keep the
     * layout they were inflated with.
     */
    public int type;

    public CameraAdapter(Context context, ArrayList<CloudAdapter> cameras)
    {
        this.context = context;
        this.cameras = cameras;
    }

    @Override
    public int getCount()
    {
        return cameras.size();
    }

    @Override
    public Object getItem(int position)
    {
        return cameras.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final CloudAdapter camera = cameras.get(position);
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(
                type == 1 ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, parent, false));
        row.setText(camera.label);
        if (type == 1)
        {
            ((CheckedTextView) row).setChecked(camera.selected);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flipping the flag and then redrawing lets getView set the check mark from
                    // the model, so the mark survives row recycling.
                    camera.selected = !camera.selected;
                    notifyDataSetChanged();
                }
            });
        }
        return row;
    }
}
