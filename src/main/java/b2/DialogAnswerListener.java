/*
 * For answer code 12, closes the current home screen whatever button was pressed; other codes do
 * nothing.
 */
package b2;

import bb.MessageDialog;
import k9.HomeActivity;

/** Dialog answers; 12 (the only use, "log in required" of the install screen): the open screen closes. */
public final class DialogAnswerListener implements MessageDialog.Listener {
    public final int which;

    public DialogAnswerListener(int which) {
        this.which = which;
    }

    @Override
    public void onButton(int button) {
        // Nothing happens when no screen is current.
        if (which == 12 && HomeActivity.current != null) HomeActivity.current.finish();
    }
}
