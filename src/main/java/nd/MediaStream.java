/*
 * Common state of a session's audio and video streams: alert marking, ports, and a no-op stop that
 * subclasses override.
 */
package nd;

/**
 * Base of the audio and video streams of a session.
 */
public class MediaStream {

    /** The stream that currently records; it marks its output while an alert is on. */
    public static MediaStream activeStream;

    public boolean alertMode;
    public int dataPort, controlPort;

    public void stop() {
    }
}
