package k9;

import com.pelvilor.manythingviewer.Activities.ActivityEventFlow;

import io.reactivex.rxjava3.functions.Consumer;

import org.json.JSONObject;

/**
 * The event's video is ready on the camera's server: its URL goes into the selected event and playback starts.
 * Tag 1 is the event screen's play request (the only one).
 */
public class RequestConsumer implements Consumer<JSONObject> {
    public final int tag;
    public final ActivityEventFlow flow;

    public RequestConsumer(int tag, ActivityEventFlow flow) {
        this.tag = tag;
        this.flow = flow;
    }

    @Override
    public void accept(JSONObject reply) throws Exception {
        HomeActivity.selectedEvent.videoUrl = reply.getString("url");
        flow.startPlayback();
    }
}
