/*
 * Array-backed list adapter that shows each string in the platform's one-line text row layout.
 */
package ja;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of plain text rows.
 */
public class StringListAdapter extends ArrayAdapter<String> {

    public StringListAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
