/*
 * Builds the rows of the playlist list shown in DetailDialogFragment. For each row it reads the
 * "name" column, looks the playlist id up by that name, and, if one is found, queries the
 * playlist's track count and its tracks to add up their durations. The base class is given no
 * layout or column mapping because getView binds every field itself.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class PlaylistListAdapter extends SimpleCursorAdapter {

	/**
	 * Holder for the row currently being bound; reassigned on every getView call and only
	 * meaningful inside it.
	 */
	private TrackRowHolder holder;
	/**
	 * Overwritten for each row bound; holds the id found for the most recent name.
	 */
	private long playlistId;
	private final TimeFormatter formatter = new TimeFormatter();
	private final PlaylistFileManager helper = new PlaylistFileManager();
	Context context;

	@SuppressWarnings("deprecation")
	public PlaylistListAdapter(Context context) {
		// Layout -1 and the empty column arrays leave the base class's binding unused, since
		// getView does all inflating and binding.
		super(context, -1, null, new String[] {}, new int[] {},
				0);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new TrackRowHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.playlists_listview_row, parent, false);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.playlist);
			// The view named yearView shows the track count and genreView shows the total
			// duration.
			holder.yearView = (TextView) convertView
					.findViewById(R.id.tracks);
			holder.genreView = (TextView) convertView
					.findViewById(R.id.duration);

			convertView.setTag(holder);
		} else {
			holder = (TrackRowHolder) convertView.getTag();
		}

		Cursor cursor = (Cursor) this.getItem(position);
		if (cursor != null) {
			String playlistName = cursor.getString(cursor
					.getColumnIndex("name"));
			// The id is looked up by name, and 0 means none was found. In that case only the
			// name is shown and the other texts are cleared.
			playlistId = helper.getPlaylistIdByName(context, playlistName);
			if (playlistId != 0) {
				int playlistCount = helper.getTrackCount(context, playlistId);
				String trackcount = Integer.toString(playlistCount);

				Cursor dCursor = helper.queryPlaylistTracks(context,
						Long.valueOf(playlistId));
				// Adds up the "duration" column over every track; two tracks of 180000 and 240000
				// give 420000, which formatDuration turns into display text.
				long myDuration = 0;
				if (dCursor != null) {
					if (dCursor.moveToFirst()) {
						int durationIndex = dCursor.getColumnIndex("duration");
						dCursor.moveToFirst();
						while (!dCursor.isAfterLast()) {
							try {
								myDuration = myDuration
										+ dCursor.getLong(durationIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dCursor.moveToNext();
						}
					}
					// Each row opens its own track cursor, so it is closed as soon as the sum is
					// done.
					dCursor.close();
				}

				holder.titleView.setText(playlistName);
				holder.yearView.setText(trackcount + " "
						+ context.getString(R.string.Tracks));
				holder.genreView.setText(formatter.formatDuration(myDuration));
			} else {
				holder.titleView.setText(playlistName);
				holder.yearView.setText("");
				holder.genreView.setText("");
			}
		}

		return convertView;
	}


}
