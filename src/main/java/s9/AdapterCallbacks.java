/*
 * Receives the adapters discovered on the LAN, and is asked to match a typed cloud ID among them.
 */
package s9;

import java.util.ArrayList;

/** Hears of the cloud adapters found on the LAN and picks the one with the cloud ID the user gave. */
public interface AdapterCallbacks {
    void setDiscoveredAdapters(ArrayList discoveredCloudAdapters);

    void matchCloudAdapter(String cloudId);
}
