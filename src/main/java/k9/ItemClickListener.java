/*
 * Maps a tapped support row to a web screen type by comparing its text with localized strings,
 * then opens ActivityWebScreens with that type.
 */
package k9;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelvilor.manythingviewer.Activities.ActivityWebScreens;
import com.pelvilor.manythingviewer.R;

/**
 * Taps on the support list: a row with a help page opens it in the web screen.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {

    public final Activity activity;

    public ItemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item as text, compared below with the localized labels.
        String label = String.valueOf(parent.getItemAtPosition(position));
        // Web screen types: 0 FAQ, 5 cloud recording, 1 terms, 18 privacy policy.
        int type;
        if (label.equals(activity.getString(R.string.faq))) type = 0;
        else if (label.equals(activity.getString(R.string.cloud_recording_explained))) type = 5;
        else if (label.equals(activity.getString(R.string.terms))) type = 1;
        else if (label.equals(activity.getString(R.string.privacy_policy))) type = 18;
        else return;
        // The screen reads the chosen page from the "type" extra.
        activity.startActivity(new Intent(activity, ActivityWebScreens.class).putExtra("type", type));
    }
}
