/*
 * Callbacks a ScheduleRequest uses to report a load, a save, a failure or a cancellation.
 */
package scheduling;

import java.util.HashMap;

/** Hears how a schedule request ended (on the UI thread). */
public interface SchedulingListener {
    void onSchedulesLoaded(HashMap map);

    void onScheduleSaved();

    void onError(String message);

    void onScheduleDeleted();

    void onCancelled();
}
