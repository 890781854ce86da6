/*
 * Binds album rows from a MediaStore audio cursor into list or grid cells, showing artist, album,
 * earliest year and track count, with a checkbox per row. Checkbox state lives in checkedStates,
 * indexed by adapter position. resetCheckedStates must size that list to the row count before
 * getView runs, and setAllChecked or the checkbox listeners then update it in place.
 * buildSectionIndex separately scans the cursor field to map each album's upper-cased first letter
 * to a running count and to list those letters in sorted order.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class AlbumListAdapter extends SimpleCursorAdapter {
    /**
     * Shared by every getView call; each call reassigns it to the holder of the cell it is
     * binding, so it only has meaning during that call.
     */
    private TrackRowHolder holder;
    /**
     * One entry per row position; getView reads the entry at its position, so a position past the
     * list's size throws IndexOutOfBoundsException.
     */
    public final ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    private int lastPosition = -1;
    private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    Cursor cursor;
    /**
     * Must be "list" or "grid"; getView inflates a layout only for these two values.
     */
    String viewMode = "grid";
    Context context;

    static String adapterName = "showallAlbumsAdapter";
    String[] sections;
    HashMap<String, Integer> sectionIndex;

    public AlbumListAdapter(Context context) {
        // getView does its own inflation and binding, so the base class gets no layout id and no
        // column mapping.
        super(context, -1, null, new String[]{}, new int[]{}, 0);
        this.context = context;
    }

    /**
     * Does nothing while the cursor field is null. Rows with a null or empty album are skipped
     * without advancing the counter, and a repeated initial overwrites its value but keeps its
     * first-seen slot in the LinkedHashMap. For example, albums Abba, Air, Blur give A→1 and B→2,
     * and sections becomes [A, B]; the cursor is left after its last row.
     */
    public void buildSectionIndex () {
        if (cursor != null) {
            sectionIndex = new LinkedHashMap<>();
            cursor.moveToFirst();
            int x = 0;
            while (!cursor.isAfterLast()) {
                String firstInitialIndex = cursor.getString(cursor.getColumnIndex(
                        android.provider.MediaStore.Audio.Media.ALBUM));
                if (firstInitialIndex != null && firstInitialIndex.length() > 0) {
                    firstInitialIndex = firstInitialIndex.substring(0, 1).toUpperCase(Locale.US);
                    sectionIndex.put(firstInitialIndex, x++);
                }
                cursor.moveToNext();
            }
            Set<String> keySet = sectionIndex.keySet();
            ArrayList<String> list = new ArrayList<>(keySet);
            // String order puts digits ahead of letters, so "1" sorts before "A".
            Collections.sort(list);
            sections = new String[list.size()];
            list.toArray(sections);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view already carries its holder as its tag, so inflation and view lookups
        // happen only for new cells.
        if (convertView == null) {
            holder = new TrackRowHolder();
            if ("list".equals(viewMode)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.all_album_view_row, parent, false);
            } else if ("grid".equals(viewMode)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.all_album_view_grid, parent, false);
            }
            holder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
            holder.durationView = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            convertView.setTag(holder);
        } else {
            holder = (TrackRowHolder) convertView.getTag();
        }

        // When that preference is on, the stored value is parsed as a decimal integer and applied
        // as an ARGB text colour.
        if (preferences.isBackgroundNewSelected(context)) {
            int colour = Integer.parseInt(preferences.getTextViewLarge(context));
            holder.durationView.setTextColor(colour);
        }

        CheckBox cb = holder.getCheckBox();
        // The tag must be set before setChecked below, because setChecked fires the listener,
        // which reads this tag; a stale tag from a recycled view would write into another row's
        // entry.
        cb.setTag(position);

        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            String album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
            String min_year = cursor.getString(cursor.getColumnIndex("minyear"));
            String tracks = cursor.getString(cursor.getColumnIndex("numsongs"));

            // Each missing column value falls back to the no_tag_details string, so the cell
            // always shows three lines: artist, album, then text such as "1999 - 12 Tracks".
            if (album == null) album = context.getString(R.string.no_tag_details);
            if (artist == null) artist = context.getString(R.string.no_tag_details);
            if (min_year == null) min_year = context.getString(R.string.no_tag_details);
            if (tracks == null) tracks = context.getString(R.string.no_tag_details);

            holder.durationView.setText(artist + "\n" + album + "\n" + min_year + " - " + tracks +
                    " Tracks");
        }

        // A new listener is attached on every bind, and it reads the position from the checkbox
        // tag at the moment it fires.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = (Integer) buttonView.getTag();
                if (isChecked) {
                    checkedStates.set(pos, true);
                } else {
                    checkedStates.set(pos, false);
                }
            }
        });

        // Restores the stored state for this position; the listener set above echoes the same
        // value back into checkedStates.
        if (checkedStates.get(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Replaces every entry with false; a noOfTracks of zero or less leaves the list empty.
     */
    public void resetCheckedStates(int noOfTracks) {
        checkedStates.clear();
        int finish = noOfTracks;
        for (int i = 0; i < finish; i++) {
            checkedStates.add(i, false);
        }
    }

    /**
     * Sets every existing entry, walking from the last index down to zero; set never changes the
     * size, so an empty list stays empty.
     */
    public void setAllChecked(boolean status) {
        int finish = checkedStates.size();
        while (finish > 0) {
            checkedStates.set(finish - 1, status);
            finish--;
        }
    }

    /**
     * Returns the adapter's own list, so changes made by the caller are seen by getView.
     */
    public ArrayList<Boolean> getCheckedStates() {

        return checkedStates;
    }

    public void setViewMode (String mode) {viewMode = mode;}
}
