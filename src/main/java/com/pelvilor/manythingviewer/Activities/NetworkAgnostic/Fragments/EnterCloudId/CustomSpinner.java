/*
 * Spinner that also reports every setSelection(int) call to a second listener, even when the
 * position does not change, whereas AdapterView's own listener fires only on a change.
 */
package com.pelvilor.manythingviewer.Activities.NetworkAgnostic.Fragments.EnterCloudId;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    public AdapterView.OnItemSelectedListener onItemSelectedListener;

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // The listener receives null for the parent and view and 0 for the id, so it can rely only
        // on the position.
        if (onItemSelectedListener != null)
            onItemSelectedListener.onItemSelected(null, null, position, 0);
    }
}
