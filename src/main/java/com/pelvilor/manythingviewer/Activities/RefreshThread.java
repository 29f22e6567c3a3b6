/*
 * Runs AppSession.instance.refresh() on its own thread; the menu starts one on each resume.
 */
package com.pelvilor.manythingviewer.Activities;

import ka.AppSession;

public final class RefreshThread extends Thread {
    public RefreshThread() {
        super();
    }

    @Override
    final public void run() {
        AppSession.instance.refresh();
    }
}
