/*
 * Lists strings, each with a checkbox, and records ticks in checkedStates by position. Rows are
 * recycled through a TrackRowHolder kept as the row view's tag. resetCheckedStates must be called
 * with at least the item count before rows are drawn, because getView reads checkedStates at its
 * position.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SortByAdapter extends ArrayAdapter<List> {

    private TrackRowHolder holder;
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private Context context = this.getContext();
    private static String TAG = "sort_Playlist_DialogAdapter";

    private List<String> items = new ArrayList<>();
    private ArrayList<Boolean> checkedStates = new ArrayList<>();

    public SortByAdapter(Context context, List items) {
        super(context, R.layout.list_folder_files_row, items);
        this.items = items;
    }

    /**
     * On a recycled row, the checkbox tag is set to the current position before the listener is
     * attached, so ticks land at the right index.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            holder = new TrackRowHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.sortby_row, parent, false);

            holder.durationView = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            String path = items.get(position);

            convertView.setTag(holder);
        } else {
            holder = (TrackRowHolder) convertView.getTag();
        }

        String path = items.get(position);
        holder.durationView.setText(path);

        final CheckBox chBox = holder.getCheckBox();

        chBox.setTag(position);

        // The listener is replaced on every bind. The setChecked call below fires it, which writes
        // the same value back.
        chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                final int getPosition = (Integer) buttonView.getTag();
                if (isChecked)
                    checkedStates.set(getPosition, true);
                else {
                    checkedStates.set(getPosition, false);
                }
            }
        });

        if (checkedStates.get(position))
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);

        return convertView;
    }

    /**
     * Clears the states and fills count entries with false; a count of 0 leaves the list empty.
     */
    public void resetCheckedStates(int count) {

        checkedStates.clear();

        for (int i = 0; i < count; i++) {
            checkedStates.add(i, false);
        }
    }

}
