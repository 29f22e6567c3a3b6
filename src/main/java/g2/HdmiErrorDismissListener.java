/*
 * Button handler for the HDMI error dialog that ignores which button was pressed.
 */
package g2;

import bb.MessageDialog;

/** Button of the device list's HDMI error message: nothing more to do once it closes. */
public final class HdmiErrorDismissListener implements MessageDialog.Listener {
    @Override
    public void onButton(int which) {
    }
}
