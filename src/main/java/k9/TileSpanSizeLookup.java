/*
 * Gives every position the same span: the layout manager's full span count when the adapter's
 * viewMode is 2, else 1. For example, with 3 spans each tile fills all 3 columns, while grid cells
 * sit three to a row.
 */
package k9;

import androidx.recyclerview.widget.GridLayoutManager;

import com.pelvilor.manythingviewer.Activities.ActivityDeviceList;

/** Device grid: a tile (view mode 2) takes the whole row, a grid cell one column. */
public final class TileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final ActivityDeviceList activity;
    public final GridLayoutManager layoutManager;

    public TileSpanSizeLookup(ActivityDeviceList activity, GridLayoutManager layoutManager) {
        this.activity = activity;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        return activity.deviceAdapter.viewMode == 2 ? layoutManager.getSpanCount() : 1;
    }
}
