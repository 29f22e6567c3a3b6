/*
 * Adapts a message dialog's button callback to a Callback: a negative value calls onCancel(), and
 * any other value calls onSelect(which).
 */
package ka;

import bb.MessageDialog;

/**
 * Passes the buttons of a message dialog to a choice callback: 0 positive, 1 negative, cancel.
 */
public final class ConfirmDialog implements MessageDialog.Listener {

    public interface Callback {
        void onSelect(int which);

        default void onCancel() {
        }
    }

    public final Callback callback;

    public ConfirmDialog(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onButton(int which) {
        // With a null callback, every button does nothing.
        if (callback == null) return;
        if (which < 0) callback.onCancel();
        else callback.onSelect(which);
    }
}
