/*
 * Holds the app session given at construction and nothing else.
 */
package rekog;

import ka.AppSession;

/**
 * The session the label requests go out under.
 */
public class RekogController {
    public final AppSession session;

    public RekogController(AppSession session) {
        this.session = session;
    }
}
