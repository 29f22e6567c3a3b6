/*
 * Holds the dimmer timeout in milliseconds, which defaults to two minutes.
 */
package v8;

/** Screen dimmer setting of the recorder (ScreenDimmer, minutes). */
public class ScreenDimmer {
    public long timeoutMillis = 120000L;
}
