/*
 * Plain record of one recorded file's times, codec, bitrate and alert.
 */
package v8;

/** One recorded file: times in ms, and the alert it belongs to. */
public class RecordingInfo {
    public long startTime, endTime, alertId;
    public String codec;
    public boolean alert;
    public int bitrate;
}
