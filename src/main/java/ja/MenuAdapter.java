/*
 * Shows a list of text rows built from MenuItem entries, each row running its item's Runnable when
 * tapped. getView builds a styled TextView only when the list has no recycled view to hand back.
 * It then sets the text and click handler on every call, and records in headerRow whichever view
 * currently shows position 0.
 */
package ja;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import eb.AppUtils;

/**
 * Menu list: one row per item, a tap on a row runs its action.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * Pairs a label with the action its row runs; both are fixed at construction.
     */
    public static class MenuItem {
        public final Runnable action;
        public final String label;

        public MenuItem(Runnable action, String label) {
            this.action = action;
            this.label = label;
        }
    }

    /**
     * Holder whose rowView the adapter points at the view now showing item 0, or null when no view
     * shows it.
     */
    public static class Row {
        public View rowView;
    }

    public final Context context;
    /**
     * Read on every bind, so edits to the list show once the list view is told its data changed.
     */
    public final ArrayList<MenuItem> items;
    // The row of the first item, once it is built.
    public Row headerRow;

    public MenuAdapter(Context context, ArrayList<MenuItem> items) {
        this.context = context;
        this.items = items;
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
        // The id is just the position, so it does not follow an item that moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            // 16 dp converted to pixels, e.g. 32 px on a screen of density 2; the same value pads
            // all four sides.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            row.setTypeface(AppUtils.getTypeface(1));
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final MenuItem item = items.get(position);
        row.setText(item.label);
        // Set on each bind, because a recycled row still carries the listener of the item it
        // showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.action.run();
            }
        });
        // A recycled view keeps the header role only while it shows position 0: if the view that
        // held item 0 is reused for item 7, rowView drops to null until item 0 is bound again.
        if (position == 0) {
            if (headerRow == null) headerRow = new Row();
            headerRow.rowView = row;
        } else if (headerRow != null && headerRow.rowView == row) {
            headerRow.rowView = null;
        }
        return row;
    }
}
