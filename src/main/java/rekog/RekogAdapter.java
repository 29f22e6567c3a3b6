/*
 * ListView adapter that draws each RekogItem as a checked text row showing its label, ticked when
 * its state is 1. The item id is simply the row position.
 */
package rekog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * The label list: each label with a tick when picked.
 */
public class RekogAdapter extends BaseAdapter {
    /**
     * A raw list in which every element must be a RekogItem, since getView casts it.
     */
    public final ArrayList items;
    public final Context context;

    public RekogAdapter(ArrayList items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is, and only its text and check are reset, so no tick
        // carries over from a previous row.
        if (view == null) view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false);
        RekogItem item = (RekogItem) items.get(position);
        ((CheckedTextView) view).setText(item.label);
        ((CheckedTextView) view).setChecked(item.state == 1);
        return view;
    }
}
