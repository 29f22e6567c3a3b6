/*
 * Renders settings rows with one shared layout, showing or hiding the title, value, info and check
 * according to each row's type code, and routes taps. Option screens get their data through static
 * fields on the settings screen. open fills those fields before starting the screen, and type 5
 * rows read them to know which option is chosen and where to save it. A registered listener is
 * told to refresh after a switch changes.
 */
package adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Activities.ActivitySettingsNew;
import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import rows.SettingsMenuRow;
import rows.SettingsRow;

/**
 * Draws the settings rows by type and acts on taps: a switch saves its value, a row with a click listener runs it,
 * a row with a category opens that settings screen (6: the row's options, whose tap saves the option's value under
 * the row's key and goes back).
 */
public class SettingsListAdapter extends BaseAdapter {

    /**
     * Called after a switch saves its value, so the owner can rebuild the rows.
     */
    public interface SettingsListener {
        void refreshList();
    }

    public final ActivitySettingsNew settings;
    public final ArrayList<SettingsRow> rows;
    public SettingsListener listener;

    public SettingsListAdapter(ActivitySettingsNew settings, ArrayList<SettingsRow> rows) {
        this.settings = settings;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Views are recycled, so every part below is set again for each row, including hiding the
        // parts this type does not use.
        if (view == null) view = LayoutInflater.from(settings).inflate(R.layout.settings_row, parent, false);
        final SettingsRow row = rows.get(position);
        int type = row.getType();
        TextView title = view.findViewById(R.id.rowTitle);
        TextView value = view.findViewById(R.id.rowValue);
        TextView info = view.findViewById(R.id.rowInfo);
        final CheckBox check = view.findViewById(R.id.rowSwitch);
        title.setText(row.getTitle());
        // Type 4 rows never show a title; type 0 titles show in capitals.
        title.setVisibility(type == 4 || row.getTitle() == null ? View.GONE : View.VISIBLE);
        title.setAllCaps(type == 0);
        info.setText(row.getInfo());
        // Info text shows only for types 3 and 4, and only when the row has some.
        info.setVisibility(row.getInfo() != null && (type == 4 || type == 3) ? View.VISIBLE : View.GONE);
        // Type 2 always shows its display value; type 3 shows it only when the row has a key.
        String shown = type == 2 || (type == 3 && row.getKey() != null) ? row.getDisplayValue() : null;
        value.setText(shown);
        value.setVisibility(shown != null ? View.VISIBLE : View.GONE);
        // A recycled view may still carry another row's listener. Clearing it keeps a tap from
        // saving into that row.
        check.setOnClickListener(null);
        check.setVisibility(type == 1 || type == 5 ? View.VISIBLE : View.GONE);
        // Only a type 1 switch takes taps itself. A type 5 check just shows state, and the row's
        // listener handles the tap.
        check.setClickable(type == 1);
        if (type == 1) {
            check.setChecked(row.isOn());
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.setValue(row.isCheckedAt(check, 0));
                    changed();
                }
            });
        } else if (type == 5) {
            // Type 5 rows are option entries. position indexes the static values array, so the
            // rows must be in the same order as the values.
            Object current = row.getPreferences().getAll().get(ActivitySettingsNew.pendingTitleKey);
            // Compared as strings, so an option and a stored value of another type still match:
            // option Integer 30 and stored 30 both give "30".
            check.setChecked(current != null && String.valueOf(ActivitySettingsNew.pendingMenuValues[position]).equals(String.valueOf(current)));
        }
        // Only types 3 and 5 react to a tap on the row.
        view.setOnClickListener(type == 3 || type == 5 ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(row, position, v);
            }
        } : null);
        return view;
    }

    /**
     * Checks run in order. An option row saves and closes; otherwise a click listener runs;
     * otherwise a non-zero category opens its screen. Category 0 does nothing.
     */
    public final void open(SettingsRow row, int position, View view) {
        if (row.getType() == 5) {
            row.setValueForKey(ActivitySettingsNew.pendingMenuValues[position], ActivitySettingsNew.pendingTitleKey);
            // Closing returns to the screen that opened the options.
            settings.finish();
        } else if (row.getClickListener() != null) {
            row.getClickListener().onClick(view);
        } else if (row.getCategory() != 0) {
            // The statics are filled before startActivity, because the new screen reads them when
            // it starts.
            if (row.getCategory() == 6) {
                ActivitySettingsNew.pendingMenuLabels = row.getOptions();
                ActivitySettingsNew.pendingMenuValues = row.getValues();
                ActivitySettingsNew.pendingTitleKey = row.getKey();
                ActivitySettingsNew.pendingSubtitleKey = row.getInfo();
                ActivitySettingsNew.pendingHeaderKey = row.getTitle();
                // Only a menu row is kept as the provider; any other row clears it.
                ActivitySettingsNew.activeRowProvider = row instanceof SettingsMenuRow ? row : null;
            }
            settings.startActivity(new Intent(settings, ActivitySettingsNew.class).putExtra("menuScreen", row.getCategory()));
        }
    }

    private void changed() {
        // With no listener set, nothing is refreshed.
        if (listener != null) listener.refreshList();
    }
}
