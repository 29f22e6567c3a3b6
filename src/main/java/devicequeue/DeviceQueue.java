/*
 * A list of device names kept under the object's lock. getDevices returns a copy, so callers can
 * iterate it while other threads keep adding.
 */
package devicequeue;

import java.util.ArrayList;
import java.util.List;

/** The devices added to the account in this install, in the order they were paired (their names). */
public class DeviceQueue {
    private final List<String> devices = new ArrayList<>();

    public synchronized void add(String name) {
        devices.add(name);
    }

    public synchronized List<String> getDevices() {
        return new ArrayList<>(devices);
    }
}
