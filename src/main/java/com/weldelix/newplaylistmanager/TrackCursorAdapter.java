/*
 * Builds the rows of a track list from a cursor, each with a checkbox and an optional menu button.
 * getView inflates a list or grid row according to layoutMode, shows title, artist and album on
 * three lines plus the formatted duration, and can recolor both texts from preferences. Check
 * states live in checkedStates, indexed by cursor position, and are sized by resetChecked; the
 * checkbox listener, toggleChecked and setAllChecked all write to that list. Menu button taps pass
 * the row position to ItemLongPressListener. Section indexing reads sections and sectionIndexMap,
 * which have no setter here and are assigned as package-visible fields.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackCursorAdapter extends SimpleCursorAdapter implements
		SectionIndexer {

	private TrackRowHolder viewHolder;
	private Context context;
	private static String logTag = "Playlist_Details_Fragment_Adapter";
	/**
	 * One entry per cursor row; resetChecked must size it to the row count first, since set and
	 * get on a missing index throw IndexOutOfBoundsException.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
	private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	private TimeFormatter formatter = new TimeFormatter();
	/**
	 * Expected to be "list" or "grid", set through setLayoutMode before the first getView call,
	 * which calls equals on it.
	 */
	String layoutMode;
	String[] sections;
	Cursor cursor;
	/**
	 * Maps a section label to its first row position; with sections {"A","B"} and map
	 * {"A":0,"B":12}, section 1 resolves to position 12.
	 */
	HashMap<String, Integer> sectionIndexMap;
    /**
     * Receives the row position when a row's menu button is tapped.
     */
    ItemLongPressListener listener;

    @SuppressWarnings("deprecation")
	public TrackCursorAdapter(Context context, ItemLongPressListener listener) {

		super(context, -1, null, new String[] {}, new int[] {},
				0);
        this.context = context;
        this.listener = listener;

    }


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			viewHolder = new TrackRowHolder();
			if (layoutMode.equals("list")) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playlist_details_row, parent, false);
			} else if (layoutMode.equals("grid")) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playlist_details_grid, parent, false);
			}

			viewHolder.albumArtView = (ImageView) convertView
					.findViewById(R.id.image);
			viewHolder.durationView = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.menuButton = (ImageButton) convertView.findViewById(R.id.dot_menu);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			viewHolder.genreView = (TextView) convertView
					.findViewById(R.id.trackduration);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TrackRowHolder) convertView.getTag();
		}

		// Colors are stored as strings of decimal int values and parsed with Integer.parseInt,
		// which throws NumberFormatException on a non-numeric value.
		if (preferences.isBackgroundNewSelected(context)) {
			String font1 = preferences.getTextViewLarge(context);
			int myColor1 = Integer.parseInt(font1);
			viewHolder.durationView.setTextColor(myColor1);
			String font2 = preferences.getTextViewMedium(context);
			int myColor2 = Integer.parseInt(font2);
			viewHolder.genreView.setTextColor(myColor2);
		}

		final CheckBox cBox = viewHolder.getCheckBox();
		// Positions are stored as view tags so the listeners of a recycled row read the position
		// it is bound to now.
		cBox.setTag(position);
		viewHolder.menuButton.setTag(position);


		Cursor cursor = (Cursor) this.getItem(position);
		if (cursor != null) {
			long duration = cursor
					.getLong(cursor.getColumnIndex("duration"));
			String trackduration = formatter.formatDuration(duration);

			String ts1 = cursor.getString(cursor.getColumnIndex("artist"));
			if (ts1 == null) {
				ts1 = context.getString(R.string.no_tag_details);
			}
			String ts2 = cursor.getString(cursor.getColumnIndex("album"));
			if (ts2 == null) {
				ts2 = context.getString(R.string.no_tag_details);
			} else {
				ts2 = ts2.trim();
			}
			String ts3 = cursor.getString(cursor.getColumnIndex("title"));
			if (ts3 == null) {
                ts3 = context.getString(R.string.no_tag_details);
            } else {
                ts3 = ts3.trim();
            }

			// A missing artist, album or title is replaced by the no_tag_details text; album and
			// title are trimmed.
			viewHolder.durationView.setText(ts3 + "\n" + ts1 + "\n" + ts2);
			viewHolder.genreView.setText(trackduration);
		}

		// Because this listener is attached before the checkbox is restored below, the restoring
		// setChecked call also triggers it, writing back the value that was just read.
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				Cursor myCursor = TrackCursorAdapter.this
						.getCursor();
				final int checkPosition = (Integer) buttonView.getTag();
				// The state is recorded only when the tagged position exists in the current
				// cursor.
				if (myCursor.moveToPosition(checkPosition)) {
					if (isChecked) {
						checkedStates.set(checkPosition, true);
					} else {
						checkedStates.set(checkPosition, false);
					}
				}
			}
		});

		// If the position is missing from checkedStates the exception is printed and the checkbox
		// keeps its recycled state.
		try {
			int myposition = cursor.getPosition();
			if (checkedStates.get(myposition)) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // findViewById returns null when the inflated layout has no dot_menu view.
        if (viewHolder.menuButton != null) {
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    listener.onRowMenuClicked(tag);
                }
            });
        }

		return convertView;
	}

	public void resetState() {
	}

	/**
	 * Rebuilds the list with all entries false; a size of 3 gives [false, false, false].
	 */
	public void resetChecked(int size) {
		checkedStates.clear();
		for (int i = 0; i < size; i++) {
			checkedStates.add(i, false);
		}
	}



	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return sectionIndexMap.get(sections[sectionIndex]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Flips one entry and refreshes, so getView restores the visible checkboxes from the new
	 * value.
	 */
	public void toggleChecked(int position) {
		if (checkedStates.get(position) == false) {
			checkedStates.set(position, true);
		} else {
			checkedStates.set(position, false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made by the caller change the adapter's state directly.
	 */
	public ArrayList<Boolean> getCheckedStates() {

		return checkedStates;
	}

	public void setHighlightedPosition(int mypos) {
		highlightedPosition = mypos;
		notifyDataSetChanged();
		return;
	}

	/**
	 * Sets every entry without calling notifyDataSetChanged, so visible checkboxes update only on
	 * the next refresh.
	 */
	public void setAllChecked(boolean b) {
		for (int i = checkedStates.size(); i > 0; i--) {
			checkedStates.set(i - 1, b);
		}
	}

	public void setLayoutMode(String string) {
		layoutMode = string;
	}

    // Interfaces
    public interface ItemLongPressListener {
        void onRowMenuClicked(int position);
    }

	private int highlightedPosition = -1;
	private String separator = "\n";
}
