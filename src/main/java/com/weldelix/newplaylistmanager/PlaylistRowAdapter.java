/*
 * Binds each playlist row of a cursor to a list row that shows the playlist name, its entry count
 * and the summed duration of its entries. It also keeps a per-position list of check flags, which
 * drives both the check box and a gray row background. A row's child views are looked up once and
 * cached in a holder kept as the view's tag. On every bind the adapter queries the playlist's
 * entries through playlistStore and walks them to add up durations and, when the setting is on, to
 * collect distinct artists. resetChecked must be called with the cursor's row count before rows
 * are drawn, because getView and toggleChecked index the check list by position.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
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

public class PlaylistRowAdapter extends SimpleCursorAdapter {
	/*
	 *  Shows each playlist with its track count and total duration,
	 *  a check box and a dot menu button
	 */
	Context context;
	OnDotMenuClickListener listener;
	private final PowerampDataManager playlistStore = new PowerampDataManager();
	private final SelectionPreferenceActivity settings = new SelectionPreferenceActivity();
	private final TimeFormatter formatter = new TimeFormatter();
	private ArrayList<Boolean> checked = new ArrayList<>();
	private int selectedPosition = -1;
	private TrackRowHolder viewHolder;
	private String currentId;

	// Defining Constructor
	public PlaylistRowAdapter(Context context, OnDotMenuClickListener listener) {
		// Layout -1 with an empty from/to mapping means SimpleCursorAdapter binds nothing itself,
		// so getView fills every view.
		super(context, -1, null, new String[] {}, new int[] {}, 0);
		this.context = context;
		this.listener = listener;
	}
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Only a new row is inflated and searched for its child views; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			viewHolder= new TrackRowHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_main_row, parent, false);
			// Holder fields are tied to ids as set here: genreView shows the duration text,
			// durationView the playlist title and yearView the track count.
			viewHolder.genreView = (TextView) convertView.findViewById(R.id.duration);
			viewHolder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.menuButton = (ImageButton) convertView.findViewById(R.id.dot_menu);
			viewHolder.durationView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.yearView = (TextView) convertView.findViewById(R.id.tracks);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TrackRowHolder) convertView.getTag();
		}
		String trackName = null;
		String trackCount = null;
		// getItem returns the adapter's cursor already moved to this position, so the reads below
		// come from this row.
		Cursor mCursor = (Cursor) getItem(position);
		if (mCursor != null)
		{
			trackName = mCursor.getString(mCursor.getColumnIndex("folderplaylistsname"));
			currentId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			// The track count comes from a separate countPlaylist call, not from counting the
			// entries walked below.
			int playlistLength = playlistStore.countPlaylist(context, currentId);
			String artists = "";
			long duration1 = 0;
			trackCount = Integer.toString(playlistLength);
			Cursor uCursor = playlistStore.queryPlaylistEntries(context, currentId);
			boolean includeArtists = settings.isShowArtistsPlaylist(context);
			if (uCursor != null && uCursor.moveToFirst())
			{
				int artColIx = uCursor.getColumnIndex("pampartist");
				int durColIx = uCursor.getColumnIndex("pampduration");

				uCursor.moveToFirst();
				while (!uCursor.isAfterLast()) {
					if (includeArtists) {
						try {
							String art = uCursor.getString(artColIx);
							// The substring test keeps each artist once, so entries by A, B, A
							// build "A, B, ".
							if (!artists.contains(art)) artists = artists + art + ", ";
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// A failing duration read is printed and skipped, so the total covers only
						// the entries that could be read.
						duration1 = duration1 + uCursor.getLong(durColIx);
					} catch (Exception e) {
						e.printStackTrace();
					}
					uCursor.moveToNext();
				}
			}
			viewHolder.durationView.setText(trackName);
			viewHolder.yearView.setText(trackCount + " "+context.getString(R.string.Tracks));
			// The summed entry durations are passed to formatter.formatDuration for display.
			viewHolder.genreView.setText(formatter.formatDuration(duration1));
			try{
				// Closing is wrapped, so any failure here, including a null entries cursor, is
				// only printed.
				uCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		CheckBox checkBox = viewHolder.getCheckBox();

		// Tags carry the current position because a recycled view changes rows, and the listeners
		// read the tag instead of capturing position.
		checkBox.setTag(position);
		viewHolder.menuButton.setTag(position);
		// Attached before the state is restored below, so restoring also fires this listener,
		// which writes the same value back into the check list.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton individualCheckBox, boolean checked) {
				int getPosition = 0;
				final Cursor cursor = getCursor();
				getPosition = (Integer) individualCheckBox.getTag();

				// The flag is only stored when the cursor can move to the tagged position.
				if(cursor.moveToPosition(getPosition)){
					if(checked){
						PlaylistRowAdapter.this.checked.set(getPosition, true);
					} else {
						PlaylistRowAdapter.this.checked.set(getPosition, false);
					}
				}
			}
		});
		int getPosition = mCursor.getPosition();
		if (checked.get(getPosition)) {
			viewHolder.checkBox.setChecked(true);
		} else viewHolder.checkBox.setChecked(false);

		if(viewHolder.menuButton != null) {
			// Set the click listener for the dot menu
			viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (int) v.getTag();
					listener.onDotMenuClick(pos);

				}
			});
		}
		// Colors are kept as decimal integer strings; parseInt of "-1", for example, gives
		// 0xFFFFFFFF, opaque white, and a non-numeric value throws NumberFormatException.
		if (settings.isBackgroundNewSelected(context)) {
			String cText;
			cText = settings.getTextViewLarge(context);
			int intv = Integer.parseInt(cText);
			viewHolder.durationView.setTextColor(intv);
			cText = settings.getTextViewMedium(context);
			intv = Integer.parseInt(cText);
			viewHolder.yearView.setTextColor(intv);
			cText = settings.getTextViewSmall(context);
			intv = Integer.parseInt(cText);
			viewHolder.genreView.setTextColor(intv);
		}
		if (checked.get(getPosition)) {
			// Checked rows get a gray background at alpha 80 of 255; unchecked rows are made
			// transparent again because the view may be recycled.
			convertView.setBackgroundColor(Color.GRAY);
			convertView.getBackground().setAlpha(80);
		} else convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}


	public void setSelectedPosition(int pos){
		selectedPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	/**
	 * Flips one flag and redraws; the position must lie inside the list built by resetChecked.
	 */
	public void toggleChecked(int position){
		if (!checked.get(position)) {
			checked.set(position, true);
		} else {
			checked.set(position, false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list as size false entries, one for each row position.
	 */
	public void resetChecked(int size){
		checked.clear();
		for (int i = 0; i < size; i++){
			checked.add(i,false);
		}

	}

	/**
	 * Returns the adapter's own list, so a caller's changes alter what getView draws.
	 */
	public ArrayList<Boolean> getChecked(){
		return checked;
	}
	public interface OnDotMenuClickListener {
		void onDotMenuClick(int position);
	}
}
