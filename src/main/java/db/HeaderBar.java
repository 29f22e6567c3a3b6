/*
 * Wraps an inflated header view for one activity. The constructor finds the back control, logo,
 * title field and both action variants by id, and wires their clicks once. Back calls the
 * activity's onBackPressed, both action views forward to actionListener, and title taps go to
 * titleListener. Each listener is read at click time, so it can be set or swapped after
 * construction. The setters only change visibility, text, image or focus; quitButton and editIcon
 * are never looked up here and stay null unless a caller assigns them.
 */
package db;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

/**
 * Controller of the `header` include: back button, logo, title and one action (text or icon).
 */
public class HeaderBar {

    public interface HeaderActionListener {
        void onAction();
    }

    public final View header;
    public final Activity activity;
    public final View backButton;
    public final ImageView backIcon;
    public final View backLabel;
    public final ImageView logo;
    public final EditText titleView;
    /**
     * rightButton is the text action and mRightButton the icon action; the visibility setters
     * below only touch the icon one.
     */
    public final TextView rightButton;
    public final ImageView mRightButton;
    // A text button on the left in place of back; this header has none (null).
    public TextView quitButton;
    /**
     * May stay null; taps on either action view then do nothing.
     */
    public HeaderActionListener actionListener;
    /** An icon beside the title (none in the header include: null). */
    public ImageView editIcon;
    /** Hears taps on the title. */
    public View.OnClickListener titleListener;

    public HeaderBar(View header, Activity activity) {
        this.header = header;
        this.activity = activity;
        backButton = header.findViewById(R.id.header_back);
        backIcon = (ImageView) header.findViewById(R.id.header_back_icon);
        backLabel = header.findViewById(R.id.header_back_label);
        logo = (ImageView) header.findViewById(R.id.header_logo);
        titleView = (EditText) header.findViewById(R.id.header_title);
        rightButton = (TextView) header.findViewById(R.id.header_action_text);
        mRightButton = (ImageView) header.findViewById(R.id.header_action_icon);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed, so any back handling the activity has runs just as
                // it does for the system back key.
                HeaderBar.this.activity.onBackPressed();
            }
        });
        // One listener is shared by both action views, so the text and icon variants trigger the
        // same action.
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) actionListener.onAction();
            }
        };
        rightButton.setOnClickListener(action);
        mRightButton.setOnClickListener(action);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the title view itself as the clicked view.
                if (titleListener != null) titleListener.onClick(view);
            }
        });
    }

    // Mode 0: a screen reached from another one, with a back button.
    public void setMode(int mode) {
        // Any mode other than 0 hides the back control; for example, mode 1 sets it to GONE.
        setBackVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    }

    public void setBackVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setActionVisibility(int visibility) {
        // Affects only the icon action; the text action's visibility is left unchanged.
        mRightButton.setVisibility(visibility);
    }

    public void setQuitButtonVisibility(int visibility) {
        // Does nothing while no quit button has been assigned.
        if (quitButton != null) quitButton.setVisibility(visibility);
    }

    // The profile button is the action icon.
    public void setProfileButtonVisibility(int visibility) {
        // Same view as setActionVisibility, so whichever of the two calls comes last wins.
        mRightButton.setVisibility(visibility);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setTitle(String title) {
        // The title is an EditText, so this replaces any text the user typed while editing was on.
        titleView.setText(title);
    }

    public void setBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setLogo(int visibility) {
        logo.setVisibility(visibility);
    }

    public void setActionIcon(int drawable) {
        mRightButton.setImageResource(drawable);
    }

    // The back button leads home: icon only.
    public void applyHomeStyle() {
        // Forces back to visible whatever setMode did earlier, and hides only the label, leaving
        // the icon.
        backButton.setVisibility(View.VISIBLE);
        backLabel.setVisibility(View.GONE);
    }

    // Title editing on or off.
    public void setActive(boolean active) {
        // Focus in touch mode must be set as well, or a touch would not give the field focus for
        // typing.
        titleView.setFocusableInTouchMode(active);
        titleView.setFocusable(active);
        // Focus is requested only after the field is made focusable, because a view that cannot
        // take focus refuses the request.
        if (active) titleView.requestFocus();
        else titleView.clearFocus();
    }

    public void refreshLayout() {
        header.requestLayout();
    }
}
