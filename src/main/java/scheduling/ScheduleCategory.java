/*
 * Int codes naming which of a camera's schedules is meant; ScheduleRequest sends its category
 * number as a query parameter.
 */
package scheduling;

/** Which schedule of a camera: what its days switch on. */
public final class ScheduleCategory {
    public static final int CATEGORY_FILTER_RECORDING = 0;
    public static final int CATEGORY_FILTER_ALERTS = 1;
    public static final int CATEGORY_FILTER_ALARM = 2;
    public static final int CATEGORY_FILTER_TRIGGER = 3;
}
