/*
 * Binds MediaStore audio track rows to list or grid cells, showing each row's title, artist, album
 * and year text and its formatted duration, and keeps a tick state for each position in
 * checkedItems. Before rows are drawn, the caller sets the cursor field, calls buildSectionIndex
 * for the fast-scroll letters, and calls resetSelection with the row count, because getView reads
 * checkedItems at each position. Tick boxes and the dot menu button carry their row position in
 * their view tag, so their handlers report the row now shown rather than the one a recycled view
 * first held. setViewMode picks the cell layout, and setHighlightedPosition tints one row.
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
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class AllTracksAdapter extends SimpleCursorAdapter implements SectionIndexer{

	static String TAG ="alltracksAdapter";
	
	public interface OnDotMenuClickListener {
        public void onDotMenuClick(int position);

    }
	
	/**
	 * Turns the DURATION column value into the text placed in genreView.
	 */
	private TimeFormatter formatter = new TimeFormatter();
	/**
	 * Read on every getView call to decide whether the stored text colour replaces the layout's
	 * own.
	 */
	private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	Context context = null;
	TrackRowHolder viewHolder ;
    OnDotMenuClickListener  listener;
	
	HashMap<String, Integer> sectionPositions;
	/**
	 * Set by the caller, not by swapCursor, and read only by buildSectionIndex.
	 */
	Cursor cursor;
	/**
	 * Sorted first letters returned by getSections; null until buildSectionIndex runs on a
	 * non-null cursor.
	 */
	String[] sections;
	
    /**
     * One entry per cursor row, indexed by adapter position; it must hold at least getCount()
     * entries, or the get and set calls in getView and toggleChecked throw
     * IndexOutOfBoundsException.
     */
    public final ArrayList<Boolean> checkedItems= new ArrayList<Boolean>();


    public AllTracksAdapter(Context context, OnDotMenuClickListener listener) {
        super(context, -1, null, new String[]{}, new int[]{}, 0);
        this.context = context;
        this.listener = listener;

    }

	
	/**
	 * Leaves the cursor after its last row. Titles that are null or empty add no section but are
	 * still counted. Letters are uppercased with the US locale, so "a" and "A" fall in one section.
	 */
	public void buildSectionIndex() {

        if(cursor!=null) {
            cursor.moveToFirst();
            // Insertion order is kept while the sections are sorted separately below. For example,
            // titles beta, Alpha, bravo map B to 0 and A to 1, and sections becomes A, B.
            sectionPositions = new LinkedHashMap<>();

            int indexCount=0;

            while (cursor.isAfterLast() == false) {

                String stringA = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                if(stringA!=null && stringA.length()>0) {

                    String index = stringA.substring(0, 1).toUpperCase(Locale.US);
                    // Only the earliest row for each letter is stored, so later rows with the same
                    // letter do not move the section start.
                    if (!sectionPositions.containsKey(index)) {
                        sectionPositions.put(index, indexCount);//position
                    }
                }
                indexCount++;
                cursor.moveToNext();
            }

            Set<String> idx = sectionPositions.keySet();
            ArrayList<String> list = new ArrayList<String>(idx);

            Collections.sort(list);
            sections = new String[list.size()];
            list.toArray(sections);



        }


	}
	
	 /**
	  * -1 means no row is highlighted, since adapter positions start at 0.
	  */
	 private int highlightedPosition = -1;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A cell is inflated only when no recycled view is offered; the holder is kept in the
        // view's tag so later binds skip findViewById.
        if ( convertView == null ) {
            viewHolder = new TrackRowHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Only "list" and "grid" choose a layout; the field starts as "grid".
            if ("list".equals(viewMode)) {
                convertView = layoutInflater.inflate(R.layout.alltracks_listview_row, parent, false);
            }
            else if ("grid".equals(viewMode)) {
                convertView = layoutInflater.inflate(R.layout.alltracks_listview_grid, parent, false);

            }
            viewHolder.albumArtView = (ImageView)convertView.findViewById(R.id.image);

            // durationView receives the multi-line title text and genreView the duration text, as
            // set further down.
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.title);

            viewHolder.genreView = (TextView) convertView.findViewById(R.id.trackduration);

            viewHolder.menuButton = (ImageButton) convertView.findViewById(R.id.dot_menu);

            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (TrackRowHolder)convertView.getTag();
        }
        //
        // check user color preferences and use those
        if (preferences.isBackgroundNewSelected(context) == true) {
            String   color = preferences.getTextViewLarge(context);
            int colorInt =Integer.parseInt(color);
            viewHolder.durationView.setTextColor(colorInt);
            viewHolder.genreView.setTextColor(colorInt);

        }

    android.widget.CheckBox checkBox = viewHolder.getCheckBox();

        // Tags are rewritten on every bind so that recycled buttons and boxes report their new
        // position.
        viewHolder.menuButton.setTag(position);
        checkBox.setTag(position);

        // getItem moves the adapter's cursor to this position; this local name hides the cursor
        // field.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            // set viewholder attribute values
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            String durationText = formatter.formatDuration(duration);

            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // Missing tag fields show a shared placeholder string instead of the text "null".
            if (title == null) {
                title = context.getString( R.string.no_tag_details);
            }

            String genre = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            if (genre == null) {
                genre = context.getString( R.string.no_tag_details);
            }

            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            if (artist == null) {
                artist = context.getString( R.string.no_tag_details);
            }

            String year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
            if (year == null) {
                year = context.getString( R.string.no_tag_details);
            }



            viewHolder.genreView.setText(durationText);
            // For example, album Foo with year 1999 makes the third line read "Foo - 1999".
            viewHolder.durationView.setText(title + "\n" + artist + "\n" + genre + " - " + year);

        }
        /**
         * Custom listener to know whether item has been checked or unchecked
         * and perform corresponding action on data set
         */

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                int getPosition = (Integer) buttonView.getTag();

                if (isChecked) {
                    checkedItems.set(getPosition, true);
                } else {
                    checkedItems.set(getPosition, false);
                }

            }

        });
        // Restores the stored tick; without this, a recycled box would keep the tick of the row it
        // showed before.
        if(checkedItems.get( position)== true){
            viewHolder.checkBox.setChecked(true);
        }else {
            viewHolder.checkBox.setChecked(false);
        }


        // then set listener
        if (viewHolder.menuButton != null) {
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();

                   listener.onDotMenuClick( position);

                }
            });

        }

        // Alpha 40 out of 255 gives a faint grey tint to the highlighted row only; every other row
        // is reset to transparent because views are recycled.
        if(getHighlightedPosition() == position) {
            convertView.setBackgroundColor(Color.LTGRAY);
            convertView.getBackground().setAlpha(40);

        }

        else {
            convertView.setBackgroundColor(Color.TRANSPARENT);


        }
        return convertView;
    }


  // ========== Code to keep track of the checkbox states =============
	public void resetSelection(int count) {
		// Rebuilds the list with count false entries, dropping every tick; it is needed whenever
		// the cursor's row count changes.
		checkedItems.clear();
		
		for(int i = 0; i<count; i++ ) {
			checkedItems.add(i, false);
			
		}
		
	}
	
public void setAllChecked (boolean isChecked) {
	// Keeps the size and overwrites every entry, walking from the last index down to 0.
	int count = checkedItems.size();
		for(int i =count; i>0; i-- ) {
			checkedItems.set(i-1, isChecked);
			
		}
		
	}
	

public ArrayList<Boolean> getCheckedItems () {
	
	// Returns the live list, so changes made through it show up in the next getView.
	return checkedItems;
	
}

public void setHighlightedPosition(int position) {
    this.highlightedPosition = position;
    // Redraws so that both the old and the new highlighted rows update.
    notifyDataSetChanged();
}

public int getHighlightedPosition() {
    return this.highlightedPosition;
}

String viewMode = "grid";

public void setViewMode(String mode) {
	// Takes effect only for cells inflated after the call, because recycled views keep the layout
	// they were built with.
	viewMode = mode;
	
}


//============================ INDEXING METHODS ==================================

// This method is required
public Object[] getSections() {
    return sections;
}

// This method is required


public int getPositionForSection(int section) {
    
     // Maps a sorted section index to the first row with that letter; in the example above,
     // section 0 (A) returns row 1. buildSectionIndex must have run first.
     return sectionPositions.get(sections[section]);
}

public int getSectionForPosition(int position) {
    // Every position reports section 0.
    return 0;
}

public void toggleChecked(int position) {
    // Flips the tick for one row and redraws so that its box shows the new state.
    if (checkedItems.get(position) == false) {
        checkedItems.set(position, true);
    } else {
        checkedItems.set(position, false);
    }

    notifyDataSetChanged();
}

}
