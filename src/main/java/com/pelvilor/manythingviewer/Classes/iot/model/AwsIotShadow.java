/*
 * Keeps the last accepted IoT shadow state of a device. apply merges an accepted document,
 * replacing desired and reported only when present and keeping the old version when none is given.
 */
package com.pelvilor.manythingviewer.Classes.iot.model;

import org.json.JSONObject;

/** A device's shadow document as last accepted: desired and reported state and its version. */
public class AwsIotShadow {
    /**
     * Both start as empty objects, so readers never see null before the first apply.
     */
    public JSONObject desired = new JSONObject(), reported = new JSONObject();
    public int version;

    /** Takes in an accepted document ({state: {desired, reported}, version}). */
    public void apply(JSONObject document) {
        JSONObject state = document.optJSONObject("state");
        // Each part is swapped as a whole object, not merged key by key. Example:
        // {"state":{"reported":{"a":1}},"version":5} replaces reported, keeps desired and sets the
        // version to 5.
        if (state != null && state.optJSONObject("desired") != null) desired = state.optJSONObject("desired");
        if (state != null && state.optJSONObject("reported") != null) reported = state.optJSONObject("reported");
        // optInt falls back to the current version when "version" is missing or not a number.
        version = document.optInt("version", version);
    }
}
