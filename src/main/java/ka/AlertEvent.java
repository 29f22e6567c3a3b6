/*
 * Filled field by field by AppSession.loadEvents. That method sets the times, flags, score, type
 * and source device, and leaves videoUrl and clip null.
 */
package ka;

/**
 * One alert of a camera (times in ms). Compared by identity, so it can key a HashMap.
 */
public class AlertEvent {
    public long alertId, startTime, endTime, timestamp;
    public boolean rom, hasThumbnail;
    public String videoUrl, sourceDeviceId;
    public ClipInfo clip;
    public int score;
    public String type;
}
