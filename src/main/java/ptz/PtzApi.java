/*
 * Holds the AppSession that PTZ commands are tied to.
 */
package ptz;

import ka.AppSession;

/**
 * The session PTZ commands go out under.
 */
public class PtzApi {
    public final AppSession session;

    public PtzApi(AppSession session) {
        this.session = session;
    }
}
