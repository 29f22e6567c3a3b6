/*
 * Parses the reply's labels array and appends each label not already listed as a new label-type
 * RekogItem, then refreshes the list and clears the info text.
 */
package ui;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvilor.manythingviewer.Activities.ActivityCoverFlowStream;
import io.reactivex.rxjava3.functions.Consumer;
import rekog.RekogItem;

/**
 * The labels found in the window's events ({labels: [...]}): added to the list after the defaults.
 */
public class LabelsCallback implements Consumer<String> {
    public final ActivityCoverFlowStream activity;

    public LabelsCallback(ActivityCoverFlowStream activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String reply) throws Exception {
        JSONArray labels = new JSONObject(reply).optJSONArray("labels");
        // A reply without a labels array adds nothing but still refreshes the list below.
        for (int i = 0; labels != null && i < labels.length(); i++) {
            String label = labels.getString(i);
            boolean known = false;
            // Case-insensitive: a reply label Person is skipped when person is listed, including
            // labels added earlier from this same reply.
            for (Object item : activity.rekogItems) known |= label.equalsIgnoreCase(((RekogItem) item).label);
            if (known) continue;
            RekogItem item = new RekogItem();
            item.type = "label";
            item.label = label;
            activity.rekogItems.add(item);
        }
        activity.refreshRekogLabels();
        activity.showRekogInfo("");
    }
}
