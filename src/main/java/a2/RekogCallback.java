/*
 * Parses a label reply and merges its labels into the set kept for every event whose alert ID
 * matches. It adds a chip to the on-screen label row for each label that is new to the selected
 * event. The flow screen owns both the per-event map and the row; this consumer only reads and
 * adds to them.
 */
package a2;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

import java.util.Set;

import ab.RekogLabel;
import ab.RekogLabelViews;
import io.reactivex.rxjava3.functions.Consumer;
import k9.HomeActivity;
import ka.AlertEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Labels of one event ({"alertid", "labels": [{"name", "confidence"}]}): kept for the event the reply names,
 * and shown when that event is the one on screen.
 */
public class RekogCallback implements Consumer<String> {
    public final ActivityEventFlow flow;

    public RekogCallback(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void accept(String body) throws Exception {
        JSONObject reply = new JSONObject(body);
        // optLong gives 0 when "alertid" is missing, so such a reply only reaches events whose ID
        // is 0.
        long alertId = reply.optLong("alertid");
        for (Object key : flow.rekogLabelsByAlert.keySet()) {
            AlertEvent event = (AlertEvent) key;
            if (event.alertId != alertId) continue;
            Set<RekogLabel> labels = (Set<RekogLabel>) flow.rekogLabelsByAlert.get(event);
            JSONArray list = reply.optJSONArray("labels");
            for (int i = 0; list != null && i < list.length(); i++) {
                // getString throws when a label has no name, which ends the handling of the rest
                // of the reply.
                JSONObject item = list.getJSONObject(i);
                RekogLabel label = new RekogLabel(item.getString("name"), item.optDouble("confidence"));
                // Labels are equal by name, so a name already in the set adds no chip and keeps
                // its first confidence. The identity check limits chips to the event on screen.
                if (labels.add(label) && event == HomeActivity.selectedEvent && flow.rekogLabelLayout != null) {
                    flow.rekogLabelLayout.addView(RekogLabelViews.createLabelView(flow, label));
                }
            }
        }
    }
}
