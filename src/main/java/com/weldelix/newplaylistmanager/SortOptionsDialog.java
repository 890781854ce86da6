/*
 * Shows a dialog that lists sort criteria from a string-array resource. When the user taps one,
 * the dialog passes the tapped position back to the target fragment's onActivityResult and
 * dismisses itself. The options and the adapter are set up in onActivityCreated, once the view
 * exists. The caller must set a target fragment before showing the dialog.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SortOptionsDialog extends DialogFragment {
    private static String dialogTag = "SortPlaylist_Dialog";
    private static String sortByKey = "sortby";
    private View rootView;
    private List<String> sortOptions = new ArrayList<String>();
    SortByAdapter adapter;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sort_options, container, false);
        return rootView;
    }

    public void onViewCreated(View container, Bundle savedInstanceState) {

        super.onViewCreated(container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadSortOptions();
        adapter = new SortByAdapter(getActivity(), sortOptions);
        // Creates one unchecked state for each loaded option.
        adapter.resetCheckedStates(sortOptions.size());
        adapter.areAllItemsEnabled();
        getDialog().setTitle(getString(R.string.sort_criteria));

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same result code is sent for every choice; only the position tells the
                // caller which criterion was picked.
                int sortResultCode = 400;
                returnSortResult(sortResultCode, position);
                getDialog().dismiss();
            }
        });
    }

    public List<String> loadSortOptions() {
        if (sortOptions != null) {
            // Clearing first keeps repeated calls from appending the options twice.
            sortOptions.clear();
        }
        String[] sortByMenuItems = this.getResources().getStringArray(R.array.sortby_menu);
        for (int i = 0; i<sortByMenuItems.length; i++) {
            sortOptions.add(sortByMenuItems[i]);
        }
        return sortOptions;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onDetach() {
        super.onDetach();
    }

    private void returnSortResult(int resultCode, int sortBy) {
        Intent data = new Intent();

        data.putExtra(sortByKey, sortBy);
        // Calls the target synchronously with the request code given to setTargetFragment. This
        // throws if no target fragment was set.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
    }
}
