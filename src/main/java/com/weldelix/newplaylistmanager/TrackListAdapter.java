/*
 * Binds each track row of an album list from a cursor and reports clicks on a row's menu button to
 * an OnTrackMenuListener. The cursor arrives later through changeCursor. getView builds and fills
 * every row itself instead of using SimpleCursorAdapter's column mapping.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class TrackListAdapter extends SimpleCursorAdapter {

    private final TimeFormatter formatter = new TimeFormatter();
    private TrackRowHolder holder;
    Context context;
    OnTrackMenuListener queries;
    public TrackListAdapter(Context context, OnTrackMenuListener trackQueries) {
        // A layout id of -1 with empty from/to arrays leaves SimpleCursorAdapter's own binding
        // unused. Flags 0 turn off both auto-requery and content observer registration.
        super(context, -1, null, new String[0], new int[0], 0);
        this.context=context;
        this.queries = trackQueries;
    }
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // getItem moves the cursor to this position, so the columns below come from that row.
        Cursor cursor = (Cursor)getItem(position);
        int trackcolumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
        int titleinfocolumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int trackdurcolumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
        String titleinfo = cursor.getString(titleinfocolumn);
        String tracktext = cursor.getString(trackcolumn);
        Long durint = cursor.getLong(trackdurcolumn);
        // Rows are reused through the holder stored in the view's tag. The holder field only keeps
        // the most recently bound holder.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.album_detail_dialog_track_row, parent, false);
            holder = new TrackRowHolder();
            // durationView shows the title, yearView the track number, and genreView the formatted
            // duration.
            holder.durationView = (TextView) row.findViewById(R.id.track_title);
            holder.yearView = (TextView) row.findViewById(R.id.trackno);
            holder.genreView = (TextView) row.findViewById(R.id.trackduration);
            holder.menuButton = (ImageButton) row.findViewById(R.id.dot_menu);
            row.setTag(holder);
            holder.menuButton.setTag(position);
        }
        else holder = (TrackRowHolder) row.getTag();
        holder.genreView.setText(formatter.formatDuration(durint));
        holder.yearView.setText(tracktext);
        holder.durationView.setText(titleinfo);
        if (holder.menuButton != null) {
            // A new listener is set on every bind and captures this call's position, so a reused
            // row reports its current position. At click time it moves the cursor again and passes
            // the row title as the second argument.
            holder.menuButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Cursor cursor = (Cursor)getItem(position);
                            int titlecolumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            String titletext = cursor.getString(titlecolumn);
                            queries.showTrackMenu(position, titletext);
                        }
                    }
            );
        }
        return row;
    }

    public interface OnTrackMenuListener {
        // Called when the menu button of a track row is clicked
        void showTrackMenu(int position, String filename);
    }
}
