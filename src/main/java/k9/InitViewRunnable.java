/*
 * Rebuilds the category chips from the session's categories and gives each chip a click listener.
 * A click restyles every chip in the container and stores the picked id on the screen. A null id
 * marks the trailing "New category" chip, which opens the suggestion field and divider.
 */
package k9;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivityPublicClipCreation;
import com.pelvilor.manythingviewer.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ka.AppSession;

/**
 * Builds the category choice: one chip per account category, in order, then "New category", which
 * opens the field for a new name. A tap selects the chip; the first one starts selected.
 */
public final class InitViewRunnable implements Runnable {
    public final ActivityPublicClipCreation activity;

    public InitViewRunnable(ActivityPublicClipCreation activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final LinearLayout container = activity.categoryContainer;
        // Clearing first keeps a second run from adding duplicates, and leaves only chips in the
        // container for the casts in the click handler.
        container.removeAllViews();
        JSONArray categories = AppSession.instance.categories;
        // 12 dp in pixels, e.g. 24 px on a screen of density 2.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        // The loop runs one step past the end, where optJSONObject gives null: two categories make
        // three chips, the last one "New category".
        for (int i = 0; i <= categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            final String id = category != null ? category.optString("id") : null;
            RelativeLayout chip = new RelativeLayout(activity);
            TextView label = new TextView(activity);
            label.setText(category != null ? category.optString("name") : activity.getString(R.string.new_category));
            label.setPadding(pad, pad / 2, pad, pad / 2);
            chip.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(pad / 2);
            container.addView(chip, params);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click restyles every chip, so exactly one chip looks selected.
                    for (int c = 0; c < container.getChildCount(); c++) {
                        RelativeLayout other = (RelativeLayout) container.getChildAt(c);
                        other.setBackgroundResource(other == v ? R.drawable.category_selected : R.drawable.category_unselected);
                        ((TextView) other.getChildAt(0)).setTextColor(other == v ? Color.WHITE : Color.DKGRAY);
                    }
                    activity.selectedCategoryId = id;
                    activity.isNewCategory = id == null;
                    activity.suggestCategoryLayout.setVisibility(id == null ? View.VISIBLE : View.GONE);
                    activity.divider.setVisibility(id == null ? View.VISIBLE : View.GONE);
                }
            });
        }
        activity.categoryIndex = 1;
        // With no categories the first chip is "New category", so the new-name field opens at
        // once.
        container.getChildAt(0).performClick();
    }
}
