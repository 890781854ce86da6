package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * CursorAdapter that shows the available playlists with a checkbox, track count,
 * artists and total duration
 */
public class PlaylistAdapter extends SimpleCursorAdapter {

    /** PlaylistManager for retrieving playlist tracks **/
    private final PlaylistFileManager helper = new PlaylistFileManager();
    /** SelectionPreferenceActivity for retrieving Shared Preferences **/
    private final SelectionPreferenceActivity preferenceHelper = new SelectionPreferenceActivity();
    /** TimeFormatter used for formatting playlist durations **/
    private final TimeFormatter formatter = new TimeFormatter();

    /**
     * One entry per ListView position. It must be sized through initChecked to the cursor's row
     * count before rows are drawn, because getView reads it with get(position).
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    /** ListView position that should be displayed as selected, -1 when none **/
    private int selectedPosition = -1;
    /** Current playlist id **/
    private long playlistId;
    /**
     * ListView position whose CheckBox was last checked or unchecked
     */
    private int checkedPosition;

    /**
     * Reassigned on every getView call, so it is only valid for the row currently being bound.
     */
    private TrackRowHolder holder;

    Context context;

    ContextListener listener;

    /**
     * Passes clicks on an item's menu button to the listener
     */
    public interface ContextListener {
        void onItemMenuClick(int position);
    }

    public PlaylistAdapter(Context cont, ContextListener list) {
        // No layout or column mapping is given because getView does all inflating and binding
        // itself.
        super(cont, -1, null,
                new String[] {},
                new int[] {},
                0);

        context = cont;
        listener = list;
    }

    /**
     * Retrieve and display playlist information from the cursor and from the PlaylistManager
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.activity_main_row, parent, false);

            holder = new TrackRowHolder();
            holder.artistView = (TextView) v.findViewById(R.id.detail);
            holder.durationView = (TextView) v.findViewById(R.id.duration);
            holder.albumArtView = (ImageView) v.findViewById(R.id.image);
            holder.menuButton = (ImageButton) v.findViewById(R.id.dot_menu);
            holder.titleView = (TextView) v.findViewById(R.id.title);
            holder.yearView = (TextView) v.findViewById(R.id.tracks);
            holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);

            // The holder is kept on the view so recycled rows skip the findViewById lookups.
            v.setTag(holder);

        } else {
            holder = (TrackRowHolder) v.getTag();
        }

        String countString;
        String duration;

        Cursor cursor = (Cursor) getItem(pos);
        if (cursor != null) {

            int nameIndex = cursor.getColumnIndex(Playlists.NAME);
            final String display = cursor.getString(nameIndex);

            // Each row does a name-to-id lookup and a full track query, so binding cost grows with
            // the playlist's size.
            playlistId = helper.getPlaylistIdByName(context, display);

            // Fetch playlist information
            int tracks = helper.getTrackCount(context, playlistId);

            // Artist names stay empty unless the artist preference is set
            String artist = "";
            ArrayList<String> artistNames = new ArrayList<>();
            long durationSum = 0;

            // Count and display
            countString = Integer.toString(tracks);
            Cursor c = null;
            c = helper.queryPlaylistTracks(context, Long.valueOf(playlistId));

            // Preference to show artists compared to number of playlist tracks
            boolean showArtist = preferenceHelper.isShowArtistsPlaylist(context);

            // Cursor creation and check if there are tracks present
            if ((c != null) && (c.moveToFirst())) {
                int artistColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int durationColumn = c.getColumnIndex(MediaStore.Audio.Media.DURATION);

                // Artist and duration loop
                c.moveToFirst();
                while (c.isAfterLast() == false) {

                    if (showArtist){
                        try {	// Artist name column
                            String artistName = c.getString(artistColumn);
                            // Each distinct name is added once, and the joined text keeps a
                            // trailing separator. For example, artists A, B, A give
                            // "A, B, ".
                            if (artistName != null && !artistNames.contains(artistName)) {
                                artistNames.add(artistName);
                                artist = artist + artistName + ", ";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Duration Column
                        durationSum += c.getLong(durationColumn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    c.moveToNext();
                }

            }

            holder.titleView.setText(display);
            holder.artistView.setText(artist);
            holder.yearView.setText(countString + " " + context.getString(R.string.Tracks));
            holder.durationView.setText(formatter.formatDuration(durationSum));

            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        final CheckBox checkBox = holder.getCheckBox();

        // Tags carry the row position because recycled views and their listeners are reused for
        // other rows.
        checkBox.setTag(pos);
        holder.menuButton.setTag(pos);

        // The listener and tag are set before setChecked below. The call that fires writes this
        // row's own stored state back to its own position, not to the row the view showed before.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Cursor cursor = getCursor();

                checkedPosition = (Integer) buttonView.getTag();

                // Positions the cursor cannot reach are ignored.
                if (cursor.moveToPosition(checkedPosition)) {
                    if (isChecked) {
                        checkedStates.set(checkedPosition, true);
                    } else {
                        checkedStates.set(checkedPosition, false);
                    }
                }
            }
        });

        final int position = cursor.getPosition();
        if (checkedStates.get(position) == true) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        if (holder.menuButton != null){

            holder.menuButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final android.view.View v) {

                    final int position = (Integer) v.getTag();
                    listener.onItemMenuClick(position);
                }
            });
        }

        // Apply colors if the preference is set
        if (preferenceHelper.isBackgroundNewSelected(context)) {
            // Color preferences are stored as decimal strings; a non-numeric value throws
            // NumberFormatException here.
            int titleColor = Integer.parseInt(preferenceHelper.getTextViewLarge(context));
            holder.titleView.setTextColor(titleColor);
            int trackCountColor = Integer.parseInt(preferenceHelper.getTextViewMedium(context));
            holder.yearView.setTextColor(trackCountColor);
            int detailColor = Integer.parseInt(preferenceHelper.getTextViewSmall(context));
            holder.durationView.setTextColor(detailColor);
            // Artist text shares the detail color.
            holder.artistView.setTextColor(detailColor);
        }

        if (checkedStates.get(position) == true) {
            v.setBackgroundColor(Color.GRAY);
            // Get the background, set alpha
            Drawable background = v.getBackground();
            // This must follow setBackgroundColor because it changes that new drawable: 80 of 255
            // is about 31% opaque grey.
            background.setAlpha(80);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;

    }

    /**
     * Change the selected position or unselect
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Toggles the checked state of an item and notifies the dataset
     */
    public void toggleChecked(int index) {
        if (checkedStates.get(index) == false) {
            checkedStates.set(index, true);
        } else {
            checkedStates.set(index, false);
        }
        // The redraw brings the checkbox and grey highlight in line with the new state.
        notifyDataSetChanged();
    }

    /**
     * Initializes the checked states of each item in the dataset as unchecked
     */
    public void initChecked(int size) {
        // Replaces all entries with size unchecked ones; call it whenever the cursor's row count
        // changes.
        checkedStates.clear();
        for (int j = 0; j < size; j++) {
            checkedStates.add(j, false);
        }
    }

    /**
     * Apply one checked state to all items
     */
    public void setAllChecked(boolean check) {
        // This does not notify the adapter, so callers must refresh the list themselves.
        for (int i = checkedStates.size(); i > 0; i--) {
            checkedStates.set(i - 1, check);
        }
    }

    /**
     * Returns the current checked states
     */
    public ArrayList<Boolean> getCheckedStates() {
        // Returns the live list, so a caller's changes alter what getView shows.
        return checkedStates;
    }

}
