/*
 * Supplies the rows of a track list or grid from a cursor whose columns use "pamp" aliases,
 * showing track name, artist and album joined by newlines plus a formatted duration, and keeps one
 * check flag per row in a parallel list. The owner must set the cursor field and call
 * rebuildSectionIndex after each new cursor so the fast-scroll letters match the rows. It must
 * also call resetCheckStates with the row count before rows are bound, because getView reads the
 * flags by cursor position. Row checkboxes write back into that list, and setAllChecked overwrites
 * every entry.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class PlaylistDetailsAdapter2 extends SimpleCursorAdapter implements SectionIndexer {

	private Context context;

	/**
	 * Shared by every getView call; it holds the holder of whichever row is being bound at the
	 * moment.
	 */
	private TrackRowHolder viewHolder;
	private SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();

	private TimeFormatter durationFormatter = new TimeFormatter();

	private PowerampDataManager dataSource = new PowerampDataManager();
	/**
	 * Index n is the flag for cursor row n; resetCheckStates sizes it to the row count.
	 */
	private ArrayList<Boolean> checkStates = new ArrayList<Boolean>();
	private int selectedPosition = -1;
	/**
	 * Letters sorted alphabetically; stays null until rebuildSectionIndex has run on a non-null
	 * cursor.
	 */
	String[] sectionTitles;
	private String separator = "\n";
	/**
	 * Only "list" and "grid" pick a layout when a new row is inflated.
	 */
	String viewMode = "grid";
	/**
	 * Each letter maps to the first row starting with it. Rows with empty or null names get no
	 * letter but are still counted. Example: "Abba", "Alpha", "Beta" gives A→0, B→2.
	 */
	HashMap<String, Integer> sectionIndex;
	/**
	 * Set by the owner before rebuildSectionIndex; the rows themselves come from the cursor given
	 * to swapCursor.
	 */
	Cursor cursor;
	private static String TAG = "PAPlaylstDetlsAdap";

	public PlaylistDetailsAdapter2(Context context2) {
		// Layout -1 with empty column and view arrays, because getView does all inflating and
		// binding; the cursor arrives later through swapCursor.
		super(context2, -1, null, new String[] {}, new int[] {}, 0);

		context = context2;

	}

	/**
	 * Does nothing when cursor is null and leaves the cursor past its last row. The titles are
	 * sorted separately from the map, so rows "Beta", "Alpha" give map B→0, A→1 but titles [A, B].
	 */
	public void rebuildSectionIndex() {

		if (cursor != null) {

			sectionIndex =  new LinkedHashMap<String, Integer>();

			cursor.moveToFirst();

			int position = 0;

			String name;

			while (!cursor.isAfterLast()) {

				name = cursor.getString(cursor.getColumnIndex("pampname"));

				if (name != null && name.length() > 0) {

					// A fixed US locale makes the uppercase letter independent of the device
					// language; under a Turkish locale "i" would otherwise become a dotted
					// capital.
					String firstLetter = name.substring(0, 1).toUpperCase(Locale.US); // Locale
																						// matters
					if (!sectionIndex.containsKey(firstLetter)) {
						sectionIndex.put(firstLetter, position);
					}
				}
				position++;
				cursor.moveToNext();
			}

			Set<String> sectionLetters = sectionIndex.keySet();

			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters); 

			Collections.sort(sectionList);

			sectionTitles = new String[sectionList.size()];

			sectionList.toArray(sectionTitles);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Only fresh rows are inflated; recycled rows keep the layout they were inflated with and
		// reuse the holder stored in their tag.
		if (convertView == null) {

			viewHolder = new TrackRowHolder();

			if ("list".equals(viewMode)) {
				row = LayoutInflater.from(this.context).inflate(R.layout.playlist_details_row_nocontext, parent, false);
			} else if ("grid".equals(viewMode)) {
				row = LayoutInflater.from(this.context).inflate(R.layout.playlist_details_grid_nocontext, parent, false);
			}

			viewHolder.albumArtView = (ImageView) row.findViewById(R.id.image);

			// durationView receives the joined name/artist/album text below, and genreView
			// receives the formatted duration.
			viewHolder.durationView = (TextView) row.findViewById(R.id.title);

			viewHolder.checkBox = (CheckBox) row.findViewById(R.id.checkBox1);

			viewHolder.genreView = (TextView) row.findViewById(R.id.trackduration);

			row.setTag(viewHolder);
		} else {
			viewHolder = (TrackRowHolder) row.getTag();
		}
		// Preference colours are stored as decimal strings and applied on every bind, so a changed
		// setting shows up as rows redraw.
		boolean isCustomEnabled = prefs.isBackgroundNewSelected(context);

		if (isCustomEnabled) {

			String color = prefs.getTextViewLarge(context);

			int intColor = Integer.parseInt(color);

			viewHolder.durationView.setTextColor(intColor);

			String color2 = prefs.getTextViewSmall(context);

			int intColor2 = Integer.parseInt(color2);

			viewHolder.genreView.setTextColor(intColor2);

		}

		CheckBox checkBox = viewHolder.getCheckBox();

		// The tag carries the adapter position so the listener can find the right flag after the
		// view has been recycled for another row.
		checkBox.setTag(position);

		// getItem moves the adapter's cursor to this row; this local hides the cursor field.
		Cursor cursor = (Cursor) getItem(position);

		if (cursor != null) {

			long duration = cursor.getLong(cursor.getColumnIndex("pampduration"));

			String time = durationFormatter.formatDuration(duration);

			String artist = cursor.getString(cursor.getColumnIndex("pampartist"));

			if (artist == null) {
				artist = context.getString(R.string.no_tag_details);
			}

			String album = cursor.getString(cursor.getColumnIndex("pampalbum"));

			if (album == null) {
				album = context.getString(R.string.no_tag_details);
			}

			String track = cursor.getString(cursor.getColumnIndex("pampname"));

			if (track == null) {
				track = context.getString(R.string.no_tag_details);
			}

			// For example "Song" + "\n" + "Artist" + "\n" + "Album" fills three lines, and a
			// missing tag shows the no_tag_details text in its place.
			String trackInfo = track + separator + artist + separator + album;

			viewHolder.durationView.setText(trackInfo);

			viewHolder.genreView.setText(time);

		}

		// A new listener replaces the old one on every bind; it records the flag only if the
		// cursor can move to the tagged position.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				Cursor cursor = getCursor();

				int position = (Integer) buttonView.getTag();

				if (cursor.moveToPosition(position)) {

					if (isChecked)

					{
						checkStates.set(position, true);

					} else {

						checkStates.set(position, false);

					}
				}
			}
		});

		// setChecked runs after the new listener is attached, so it writes the same value back
		// into checkStates. If the flags list is shorter than the cursor, the exception is printed
		// and the box keeps its previous state.
		try {

			int position2 = cursor.getPosition();

			if (this.checkStates.get(position2)) {

				viewHolder.checkBox.setChecked(true);

			} else {

				viewHolder.checkBox.setChecked(false);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return row;
	}

	/**
	 * The argument is a count: 3 gives [false, false, false], and 0 leaves the list empty.
	 */
	public void resetCheckStates(int position) {

		checkStates.clear();

		for (int counter = 0; counter < position; counter++) {

			checkStates.add(counter, false);

		}
	}

	/**
	 * Returns the live list, so callers see and share later changes.
	 */
	public ArrayList<Boolean> getCheckStates() {
		return checkStates;
	}

	@Override
	public Object[] getSections() {
		Log.i(TAG, "getSections");
		return sectionTitles;
	}

	@Override
	public int getPositionForSection(int sectionIndexs) {
		Log.i(TAG, "getPositionForSection");
		// Converts a section number into the first row of that letter, e.g. section 1 of [A, B]
		// gives B's row.
		return sectionIndex.get(sectionTitles[sectionIndexs]);
	}

	@Override
	public int getSectionForPosition(int position) {
		Log.i(TAG, "getSectionForPosition");
		return 0;
	}

	/**
	 * Walks from the last index to the first and keeps the size unchanged; an empty list is left
	 * as it is.
	 */
	public void setAllChecked(boolean mainCheckBoxChecked) {

		int position = checkStates.size();

		while (position > 0) {

			checkStates.set(position - 1, mainCheckBoxChecked);

			position--;

		}
	}

	/**
	 * Affects only rows inflated afterwards; views already created keep their layout.
	 */
	public void setViewMode(String viewMode) {

		this.viewMode = viewMode;

	}

}
