/*
 * Builds the GET for one alert's video from the camera's server URL and the event's fields. It
 * sends the session token in both the query and an x-token header, and parses the reply body as
 * JSON.
 */
package na;

import java.util.HashMap;

import a2.HashUtils;
import io.reactivex.rxjava3.core.Observable;
import ka.AlertEvent;
import ka.AppSession;
import ka.CameraSettings;

import org.json.JSONObject;

/**
 * Asks the camera's recording server for an event's video: the reply {"url": ...} names the MP4 the server
 * built for the event's time range.
 */
public class EventRequest {
    public final AppSession session;
    public CameraSettings camera;
    public AlertEvent event;

    public EventRequest(AppSession session) {
        this.session = session;
    }

    /**
     * Must be called before request, which reads camera and event. It returns this so the two
     * calls can be chained.
     */
    public EventRequest forEvent(CameraSettings camera, AlertEvent event) {
        this.camera = camera;
        this.event = event;
        return this;
    }

    // Emits the reply once, on the thread it is subscribed on.
    public Observable<JSONObject> request() {
        // The event times are in milliseconds and the server takes whole seconds, so 90500 ms
        // becomes startt=90. rom is sent as 1 or 0.
        String url = camera.serverUrl + "/alert/video?uid=" + camera.uid + "&alertid=" + event.alertId
                + "&startt=" + event.startTime / 1000L + "&endt=" + event.endTime / 1000L + "&rom=" + (event.rom ? 1 : 0)
                + "&token=" + session.token;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-token", session.token);
        // If the body does not parse as JSON, the map step fails and the Observable ends with that
        // error instead of a value.
        return HashUtils.request("GET", url, null, headers, null).map(body -> new JSONObject(body));
    }
}
