package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Artists;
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

/**
 * Cursor adapter for artist rows in list or grid layout. It keeps a checked flag per row, parallel
 * to the cursor positions, and first-letter sections for fast scroll.
 */
public class AllArtistsAdapter extends SimpleCursorAdapter
        implements SectionIndexer
{

    static String TAG = "showallartistsAdapter";
    HashMap<String, Integer> sectionIndexMap;
    String[] sections;
    /**
     * Separate from the adapter's own cursor. buildSectionIndex reads only this field, so it must
     * be assigned first.
     */
    Cursor cursor;

    // Checked state of each row
    public final ArrayList<Boolean> checkedStates = new ArrayList<>();
    private SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
    private TrackRowHolder viewHolder;
    //variable displays as listView or Gridview
    String viewMode = "grid";

    //Context pointer used for default icon which is obtained from resources
    Context context;

    public AllArtistsAdapter(Context ctx)
    {

        // Pass null (no cursor yet) to parent constructor - the cursor is swapped in later
        super(ctx, -1, null, new String[]{}, new int[]{}, 0);

        context = ctx;

    }

    public void buildSectionIndex(){



        if (this.cursor != null) {

            // A LinkedHashMap keeps letters in first-seen order until the sort below.
            sectionIndexMap = new LinkedHashMap<>();

            // Add sectionIndexmap for every artist starting with a new letter = first letter of artist substring

            int sectionCount = 0;

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String artistName = cursor.getString(
                        cursor.getColumnIndex(Artists.ARTIST));


                if (artistName!=null && artistName.length()>0){
                    // Locale.US keeps the upper-casing independent of the device locale, for
                    // example the Turkish dotted i.
                    String currentHeader = artistName.substring(0, 1).toUpperCase(Locale.US);

                    // Every time we get a new artist, add its first letter as a section start
                    if (!sectionIndexMap.containsKey(currentHeader)) {
                        sectionIndexMap.put(currentHeader, sectionCount);
                    }
                }
                sectionCount++;

                cursor.moveToNext();

            }

            // Build to sections array for onScrollListener list view
            Set<String> sectionLetters = sectionIndexMap.keySet();

            ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

            // Sorted alphabetically. A section index points into this sorted array, and
            // getPositionForSection maps it back through the map.
            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);

        }

    }


    // Prepare / display view for each artist row we want to display
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // reuse views - this holder pattern is conventional

            // No view exists already
            if (convertView == null) {
                // Create holder object
                viewHolder = new TrackRowHolder();

                // Use layout xml to define  what widgets are placed in what position in the row

                if("list".equals(viewMode)) {
                    // Define widget layout for row - layout includes all the widgets defined in file
                    convertView = LayoutInflater.from(context).inflate(R.layout.all_artists_view_row, parent, false);
                }
                else if ("grid".equals(viewMode)){
                    // Both row layouts must provide the image, title, notracks, noalbums and
                    // checkBox ids, because the holder looks up all of them.
                    convertView = LayoutInflater.from(context).inflate(R.layout.allartists_listview_grid, parent, false);
                }

                // Retrieve the image view
                viewHolder.albumArtView = (ImageView) convertView.findViewById(R.id.image);

                // Retrieve the title view holding the artist name
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.title);

                // Retrieve the track count view
                viewHolder.yearView = (TextView) convertView.findViewById(R.id.notracks);

                // Retrieve the album count view
                viewHolder.artistView = (TextView) convertView.findViewById(R.id.noalbums);

                // Retrieve the Checkbox view
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

                // save the view holder with newly instance of layout found
                convertView.setTag(viewHolder);

            } else {
                // View already exists, extract what we need
                viewHolder = (TrackRowHolder) convertView.getTag();
            }

            // Check whether an alternative text_view color was set
            if (prefs.isBackgroundNewSelected(context)) {
                // if we need to set a different colour use the title view
                int left_view_color_int;
                String left_view_color_str = prefs.getTextViewLarge(context);

                // The text colour is stored as a decimal int; for example "-65536" is opaque red.
                // Only the title view takes it.
                left_view_color_int = Integer.parseInt(left_view_color_str);

                viewHolder.durationView.setTextColor(left_view_color_int);
            }

            // Extract the checkbox from the views, so we can set the listeners  etc.
            CheckBox checksToSearch = viewHolder.getCheckBox();
            // Set an ID tag on this list item's checkbox
            checksToSearch.setTag(position);

            // Extract cursor from the  call to this adapter - index to use from Adapter class
            Cursor cursor = (Cursor) getItem(position);

                // getItem moves the cursor to this position. It is null while no cursor is set.
                if (cursor != null) {

                    final String artistName = cursor.getString(cursor.getColumnIndex(Artists.ARTIST));
                    String displayName = artistName;
                    // Fall back to a placeholder when the artist tag is missing
                    if (displayName == null) {
                        // An artist with a null tag shows a placeholder instead of an empty title.
                        displayName = context.getString(R.string.no_tag_details);
                    }
                    // Set the TextView contents with the name retrieved
                    viewHolder.durationView.setText(displayName);

                    String numTracks = cursor.getString(cursor.getColumnIndex(Artists.NUMBER_OF_TRACKS));
                    viewHolder.yearView.setText(numTracks + " Tracks");

                    String numAlbums = cursor.getString(cursor.getColumnIndex(Artists.NUMBER_OF_ALBUMS));
                    viewHolder.artistView.setText(numAlbums + " Albums");

                }

            // Added 'onCheckChangeListener' to every checkbox that is displayed / created in this adapter
            checksToSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                // The listener is replaced on every bind, and the position is read from the tag,
                // so a recycled checkbox writes to the row it currently shows. It is set before
                // setChecked below, which then writes back the same value.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Get the tag object associated this checkbox (typecast to int i.e. unbox)
                    int index = (Integer) buttonView.getTag();

                    if (isChecked) {

                        checkedStates.set(index, true);

                    } else {

                        checkedStates.set(index, false);
                    }

                }
            });

            // Throws if checkedStates is shorter than the row count, so initChecked must run with
            // the count of each new cursor.
            Boolean selected = checkedStates.get(position);
            // If selected, mark as 'checked' .. if not, unmark....
            if (selected) {

                viewHolder.checkBox.setChecked(true);

            } else {

                viewHolder.checkBox.setChecked(false);
            }

        // Return the newly created view
        return convertView;
    }

    // One new check box added per entry
    public void initChecked(int numEntries) {

        // Rebuilds the list with numEntries unchecked entries. A count of 0 leaves it empty.
        checkedStates.clear();

        for (int i = 0; i < numEntries; i++) {

            checkedStates.add(i, false);
        }
    }

    // Can be called whenever anyone wishes to set all CheckBoxes to the same setting
    public void setAllChecked(boolean checked) {

        // Changes only existing entries and never grows the list.
        int index = checkedStates.size();

        while (index > 0) {
            checkedStates.set(index-1, checked);
            index--;
        }

    }
    // Returns the checked states
    public ArrayList<Boolean> getCheckedStates() {

        // Returns the live list, so changes made by callers alter the adapter's state.
        return checkedStates;
    }

    public void setViewMode(String viewMode) {

        // Affects only rows inflated afterwards, because recycled views keep the layout they were
        // inflated with.
        this.viewMode = viewMode;
    }

    @Override
    public Object[] getSections() {
        return this.sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // section must be within the bounds of sections, and buildSectionIndex must have run
        // first.
        return sectionIndexMap.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 0;
    }

}
