package g2;

import bb.MessageDialog;

/** Button of the device list's HDMI error message: nothing more to do once it closes. */
public final class v_2 implements MessageDialog.Listener {
    public final int kind;

    public v_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void onButton(int which) {
    }
}
