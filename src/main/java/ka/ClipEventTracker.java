/*
 * Times a user action and reports it through StatusMonitor. start() must come first, because it
 * sets the name and the clock origin that mark(), send() and stop() measure from. mark() appends
 * timed steps, and send() builds an event from the current state, elapsed seconds, payload and
 * steps. stop() freezes the elapsed time once and sends the final report.
 */
package ka;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import v8.StatusMonitor;

/**
 * Times one user action (viewing, sharing or downloading a clip, a live view ...) and reports it as
 * status events: send() reports its state so far, stop() ends it and reports the outcome.
 */
public class ClipEventTracker {

    public final Context context;
    public String name;
    // Seconds from start() to stop().
    public double elapsed;
    public JSONObject payload = new JSONObject();
    // The steps marked so far: {step, at (seconds)}.
    public List<JSONObject> extras = new ArrayList<>();
    public boolean completed, active, cancelled;
    private long startedAt;

    public ClipEventTracker(Context context) {
        this.context = context;
    }

    public void start(String name) {
        this.name = name;
        startedAt = SystemClock.elapsedRealtime();
        active = true;
    }

    public void mark(String step) {
        // A "cancel" step also sets cancelled, which send() reports as the state only when the
        // tracker is neither active nor completed.
        if ("cancel".equals(step)) cancelled = true;
        try {
            extras.add(new JSONObject().put("step", step).put("at", seconds()));
        } catch (JSONException e) {
            e.toString();
        }
    }

    public void send() {
        JSONObject event = StatusMonitor.EventFactory.create(name);
        try {
            JSONObject value = event.getJSONObject("value");
            // The state is chosen in this order: active, completed, cancelled, then stopped. For
            // example, after mark("cancel") and stop() the state is "cancelled".
            value.put("state", active ? "active" : completed ? "completed" : cancelled ? "cancelled" : "stopped");
            value.put("elapsed", active ? seconds() : elapsed);
            value.put("info", payload);
            value.put("steps", new JSONArray(extras));
        } catch (JSONException e) {
            e.toString();
        }
        StatusMonitor.instance.sendEvent(event, false);
    }

    public void stop() {
        // A second stop(), or one before start(), does nothing, so the outcome is reported only
        // once.
        if (!active) return;
        elapsed = seconds();
        active = false;
        send();
    }

    private double seconds() {
        return (SystemClock.elapsedRealtime() - startedAt) / 1000.0;
    }
}
