/*
 * Toggles the tapped RekogItem between states 0 and 1 and keeps selectedRekogItems in step. It
 * then redraws the list and shows the cancel controls only while at least one label is picked.
 */
package ui;

import android.view.View;
import android.widget.AdapterView;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import rekog.RekogItem;

/**
 * Picks or drops a label; the events follow when the label panel closes.
 */
public class LabelClickListener implements AdapterView.OnItemClickListener {
    public final ActivityCoverFlowStream activity;

    public LabelClickListener(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RekogItem item = (RekogItem) parent.getItemAtPosition(position);
        // Any state other than 1 becomes 1, so from then on the toggle only moves between 0 and 1.
        item.state = item.state == 1 ? 0 : 1;
        if (item.state == 1) activity.selectedRekogItems.add(item);
        else activity.selectedRekogItems.remove(item);
        activity.rekogAdapter.notifyDataSetChanged();
        // The check is made after the add or remove, so dropping the last picked label hides the
        // controls.
        boolean any = activity.selectedRekogItems.size() > 0;
        activity.rekogCancelLayout.setVisibility(any ? View.VISIBLE : View.GONE);
        activity.labelCancelButton.setVisibility(any ? View.VISIBLE : View.GONE);
        activity.createAlertText.setVisibility(ActivityCoverFlowStream.visibilityOrHidden(any ? View.VISIBLE : View.GONE));
        // Called last, once the selection and the controls reflect the tap.
        activity.updateFilterFlag();
    }
}
