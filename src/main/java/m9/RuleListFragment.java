/*
 * Shows the rules in ruleList as one text row each, with an empty view when there are none, and a
 * done button that asks the host activity to return to the cover flow.
 */
package m9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;

import ka.CameraSettings;
import l9.AlertRulesHost;

/**
 * The camera's alert rules, one row each; the button goes back to the camera screen.
 */
public class RuleListFragment extends Fragment {
    /**
     * The adapter wraps this same list, so changes made after the view is created show only once
     * the adapter is notified.
     */
    public ArrayList ruleList = new ArrayList();
    public CameraSettings ruleDefaults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rule_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.ruleList);
        list.setEmptyView(view.findViewById(R.id.ruleListEmpty));
        // Each row shows the rule's toString().
        list.setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, ruleList));
        // The cast requires the activity to implement AlertRulesHost; otherwise a tap throws
        // ClassCastException.
        view.findViewById(R.id.ruleListDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertRulesHost) getActivity()).returnToCoverFlow();
            }
        });
        return view;
    }
}
