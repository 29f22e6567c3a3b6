/*
 * Takes the JSON reply and stores its "url" field in the shared HomeActivity.selectedEvent before
 * asking the flow to start playback, so playback reads the new videoUrl. A reply without "url"
 * makes getString throw before playback starts.
 */
package k9;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

import io.reactivex.rxjava3.functions.Consumer;

import org.json.JSONObject;

/**
 * The event's video is ready on the camera's server: its URL goes into the selected event and playback starts.
 */
public class VideoUrlConsumer implements Consumer<JSONObject> {
    public final ActivityEventFlow flow;

    public VideoUrlConsumer(ActivityEventFlow flow) {
        this.flow = flow;
    }

    @Override
    public void accept(JSONObject reply) throws Exception {
        HomeActivity.selectedEvent.videoUrl = reply.getString("url");
        flow.startPlayback();
    }
}
