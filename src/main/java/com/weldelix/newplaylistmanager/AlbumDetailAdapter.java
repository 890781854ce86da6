/*
 * Binds album rows from a cursor into a row layout with a checkbox: the album name (or "unknown"),
 * the earliest year and the track count. It keeps one tick flag per row in checkedStates.
 * resetSelection must size that list to the row count before rows are drawn, because getView reads
 * the flag at its position. Each checkbox listener writes back to the index stored in the box's
 * tag.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AlbumDetailAdapter extends SimpleCursorAdapter {

    /**
     * Holder of the row being bound right now. It is reassigned on every getView call, so it is
     * only valid inside that call.
     */
    private TrackRowHolder holder;
    private TrackQueries rowState = new TrackQueries();
    /**
     * One flag per cursor row, indexed by row position. Reading or writing a position beyond the
     * list size throws.
     */
    public final ArrayList<Boolean> checkedStates = new ArrayList<>();
    Context context;

    public AlbumDetailAdapter(Context context)
    {
        // No layout id, cursor or column mapping is passed in, so the base class binds nothing
        // itself and getView inflates and fills each row.
        super(context, -1, null, new String[0], new int[0], 0);
        this.context = context;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {

        if (convertView == null) { //We want to create the view

            holder = new TrackRowHolder();
            LayoutInflater inflater =  LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.artist_album_detail_dialog_row, parent, false);
            // Views are bound by id, not by field name: durationView shows the album name,
            // titleView the year and yearView the track count.
            holder.durationView   = (TextView) convertView.findViewById(R.id.album);
            holder.yearView       = (TextView) convertView.findViewById(R.id.notracks);
            holder.titleView      = (TextView) convertView.findViewById(R.id.year);
            holder.albumArtView   = (ImageView) convertView.findViewById(R.id.image);
            holder.checkBox    = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {

            holder = (TrackRowHolder) convertView.getTag();
        }

        final CheckBox box = holder.getCheckBox();

        // A recycled view keeps its checkbox, so the current position is stored on it for the
        // listener to read.
        box.setTag(position);

        Cursor c = (Cursor) getItem(position);

        String albumName;
        String year;
        String noTracks;

        c.getColumnIndex(MediaStore.Audio.Media._ID);

        if (c != null) {

           albumName = c.getString(c.getColumnIndex("album"));

            if (albumName == null) {

                albumName = "unknown";
            }

            holder.durationView.setText(albumName);

            year = c.getString(c.getColumnIndex("minyear"));

            if (year != null) {
                holder.titleView.setText(year);
            } else {
                holder.titleView.setText("");
            }

            noTracks = c.getString(c.getColumnIndex("numsongs"));

            if (noTracks != null) {
                holder.yearView.setText(noTracks);
            } else {
                holder.yearView.setText("");
            }
        }



        // The new listener is attached before setChecked below. The state restored there fires
        // this listener for the current position and writes the same value back, instead of
        // changing the row the view showed before.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                int pos = (Integer) buttonView.getTag();

                if (isChecked) {

                    checkedStates.set(pos, true);
                }
                else //It's unchecked
                {

                    checkedStates.set(pos, false);
                }
            }
        });


        if (checkedStates.get(position)) {

            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }


        return convertView;

    }

    /**
     * Rebuilds the flag list with trackCount false entries; for example, 3 gives [false, false,
     * false] and 0 leaves it empty.
     */
    public void resetSelection(int trackCount)
    {
        checkedStates.clear();
        for (int i  = 0; i < trackCount; i++)
        {
            checkedStates.add(i, false);
        }
    }

    /**
     * Overwrites every existing flag without changing the list size, and does nothing while the
     * list is empty.
     */
    public void setAllChecked(boolean checkedState)
    {
        int size = checkedStates.size();

        for (int i = size; i > 0; i--)
        {
            checkedStates.set(i-1, checkedState);
        }
    }

    /**
     * Returns the live list, so changes the caller makes appear in the rows at the next redraw.
     */
    public ArrayList<Boolean> getCheckedStates()
    {
        return checkedStates;
    }
}
