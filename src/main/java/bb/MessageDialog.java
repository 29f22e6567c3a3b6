/*
 * Shows a title, message and buttons built from arguments, or a spinner, and reports a single
 * answer to a Listener. newInstance puts title, message and type in the argument bundle but keeps
 * the listener only in a field, so a dialog rebuilt by the framework comes back without it, and
 * onCreate removes such a dialog. Every exit goes through answer, which reports 0 for OK, 1 for
 * Cancel and -1 for a back press or outside tap.
 */
package bb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The app's alert: a message with OK (and Cancel for the choice types), or a spinner (type 3).
 */
public class MessageDialog extends DialogFragment {

    public interface Listener {
        void onButton(int which);
    }

    /**
     * Held only in memory, not in the arguments; answer clears it on first use.
     */
    public Listener listener;

    public static MessageDialog newInstance(String title, String msg, int type, Listener listener) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);
        args.putInt("type", type);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog brought back after a restart has lost its listener and its owner: drop it.
        if (savedInstanceState != null) {
            // Turning off showsDialog before the removal keeps the fragment from creating a dialog
            // whose buttons would reach no listener.
            setShowsDialog(false);
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int type = args.getInt("type");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String title = args.getString("title");
        if (title != null && title.length() > 0) builder.setTitle(title);
        String message = args.getString("message");
        if (message != null && message.length() > 0) builder.setMessage(message);
        if (type == 3) {
            builder.setView(new ProgressBar(requireContext()));
            // No buttons and no user cancel, so the user cannot close a spinner dialog; its owner
            // has to dismiss it.
            setCancelable(false);
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    answer(0);
                }
            });
            // 1 camera limit (upgrade?), 15 permission (open settings?), 22 confirm
            if (type == 1 || type == 15 || type == 22) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(1);
                    }
                });
            }
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside tap arrives here as -1, kept apart from the Cancel button's 1.
        answer(-1);
    }

    private void answer(int which) {
        // The listener is taken and cleared before it is called, so any later event finds null and
        // reports nothing: each dialog answers once.
        Listener l = listener;
        listener = null;
        if (l != null) l.onButton(which);
    }
}
