/*
 * Shows every album in the device's external media store as a list or a grid, lets the user tick
 * albums, and then either sends all of their track ids to a playlist dialog or deletes their audio
 * files. One loader (id 0) queries the albums in the current sort order. onLoadFinished gives the
 * cursor to one adapter that both views share and resets the per-row checked states, so every
 * reload, including a sort change, clears the selection. The options menu drives the rest: sort
 * items change sortOrder and restart the loader, while the add and delete items walk the album
 * cursor and the checked-state list together, matching each row position to a list index. The
 * layout mode and background are read from stored preferences, and the chosen layout is written
 * back to them.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

/**
 * Serves as the callbacks for loader id 0 and as the click listener for both the list view and the
 * grid view.
 */
public class AllAlbumsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SectionIndexer
{

    /**
     * Used as the log tag, the analytics screen name, the analytics event name, and both the key
     * and the value of that event's single parameter.
     */
    private static String TAG = "showallAlbumsFragment";
    //The adapter with all the data to be shown on screen
    private AlbumListAdapter adapter;
    //instance and initialize ListView
    private AsyncListView listView;
    private AsyncGridView gridView;
    //ID of last clicked Album item
    private int lastClickedAlbumId;

    View rootView;

    /**
     * Preference helper used for the layout mode, the background colour or image, the options-menu
     * reload and the rescan flag set after deletions.
     */
    SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
    PlaylistFileManager selectionStore = new PlaylistFileManager();
    TrackQueries musicStoreHelper = new TrackQueries();
    MediaStoreHelper albumSelector = new MediaStoreHelper();

    /**
     * Track ids gathered for the playlist dialog; the field is reused, so it is cleared before
     * each collection.
     */
    ArrayList<String> selectedIds = new ArrayList<>();

    /**
     * Ticking or unticking this box sets every row's checked state at once.
     */
    private CheckBox selectAllCheckBox;

    private ImageButton listViewButton;
    private ImageButton gridViewButton;

    /**
     * Column order matters to anyone reading by index: 0 id, 1 title, 2 song count, 3 first year,
     * 4 artist.
     */
    private String[] projection;

    /**
     * onCreateLoader reads this when a loader is built, so a new value only takes effect after
     * restartLoader.
     */
    public String sortOrder;

    /**
     * Holds "grid", "list" or any other stored string; anything except "list" ends up as the grid.
     */
    private String viewMode;


    HashMap<String, Integer> sectionIndexMap;
    String[] sections;


    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An array specifying which columns to return.
        projection = new String[]
                {
                        // (0) Album id
                        Albums._ID,
                        // (1)  Album title (col 1)
                        Albums.ALBUM,
                        // (2) Number of songs (col 2)
                        Albums.NUMBER_OF_SONGS,
                        // (3) Earliest  year  (col 3)
                        Albums.FIRST_YEAR,
                        // (4) Artist  (col 4)
                        Albums.ARTIST,
                };

        // Default sort is by album title, A to Z, until a sort menu item replaces it.
        sortOrder = Albums.ALBUM + " ASC";



        // The screen is reported once per fragment creation, not on each resume.
        analytics = FirebaseAnalytics.getInstance(getContext());

        analytics.setCurrentScreen(getActivity(), TAG, null);

        Bundle bundle = new Bundle();
        bundle.putString(TAG, TAG);
        analytics.logEvent(TAG, bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.listview_main_activity_grid, container, false);
        return rootView;
    }

    @Override
    // Start the loader and set up the views, listeners and adapter
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loader 0 is started next; its cursor arrives later in onLoadFinished, which fills the
        // adapter created below.
        super.onViewCreated(view, savedInstanceState);

        // Start the album loader (created in onCreateLoader)
        getLoaderManager().initLoader(0, null, this);

        // AlbumArtCache supplies the album images that the ItemManager loads off the main thread
        // for both views.
        AlbumArtCache cache = new AlbumArtCache(getActivity());
        ItemManager.Builder viewManagerBuilder =
                new ItemManager.Builder(cache);

        // Preloads images for 14 items beyond the visible ones, so quick scrolling shows fewer
        // empty cells.
        viewManagerBuilder
                .setPreloadItemsEnabled(true)
                .setPreloadItemsCount(14);

        // Up to 4 image loads run in parallel.
        viewManagerBuilder
                .setThreadPoolSize(4);

        // Create Adapter linked to this activity
        adapter = new AlbumListAdapter(getActivity());
        adapter.areAllItemsEnabled();

        // getView() returns rootView here, since onCreateView has already returned it.
        listView = (AsyncListView) getView().findViewById(R.id.list);
        gridView = (AsyncGridView) getView().findViewById(R.id.grid);
        listView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);


        // Each view gets its own ItemManager, both built from the same settings.
        listView.setItemManager(viewManagerBuilder.build());
        gridView.setItemManager(viewManagerBuilder.build());


        // A long press acts like a tap and opens the album details screen with the row id as a
        // string.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                lastClickedAlbumId = (int) id;
                String albumId = Integer.toString(lastClickedAlbumId);
                Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
                intent.putExtra("AlbumId", albumId);
                startActivity(intent);
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?>parent, View view, int position, long id) {
                lastClickedAlbumId = (int) id;
                String albumId = Integer.toString(lastClickedAlbumId);
                Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
                intent.putExtra("AlbumId", albumId);
                startActivity(intent);
                return true;
            }
        });

        // Set the Choice Listener for CheckBox
        selectAllCheckBox =  (CheckBox) rootView.findViewById(R.id.maincheckBox);

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box's own state is read, so checking it ticks all rows and unchecking it
                // clears them; the redraw updates the visible checkboxes.
                adapter.setAllChecked(selectAllCheckBox.isChecked());
                adapter.notifyDataSetChanged();
            }
        });
        // The two buttons switch layouts, and each switch is also saved as the preferred layout.
        listViewButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showListView();
            }
        });
        gridViewButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        gridViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showGridView();
            }
        });

        registerForContextMenu(listView);
        registerForContextMenu(gridView);

        // Without this call, the fragment's onOptionsItemSelected would not receive the menu items
        // handled below.
        setHasOptionsMenu(true);

        // Runs after rootView exists, because applyBackground looks up the main layout inside it.
        applyBackground();

        //We're all done here
        listView.setAdapter(adapter);
        // Both views share one adapter, and only one of them is visible at a time.
        gridView.setAdapter(adapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On KitKat and later, the fast-scroll thumb is shown only while the view scrolls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView scrollView;
                private Handler handler = new Handler();
                private Runnable hideScrollbar = new Runnable() {
                    @Override public void run() {
                        // scrollView is cleared after use, so the runnable only acts on a view
                        // saved when scrolling stopped.
                        scrollView.setFastScrollAlwaysVisible(false);
                        scrollView = null;
                    }
                };
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // A new scroll cancels any pending hide, so the thumb stays visible for as
                    // long as scrolling continues.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideScrollbar);
                    } else {
                        scrollView = view;
                        // The thumb hides 2000 ms after scrolling stops, unless scrolling starts
                        // again before then.
                        handler.postDelayed(hideScrollbar, 2000);
                    }
                }
                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // Same show-then-hide behaviour for the list view, with its own handler and runnable.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView scrollView;
                private Handler handler = new Handler();
                private Runnable hideScrollbar = new Runnable() {
                    @Override public void run() {
                        scrollView.setFastScrollAlwaysVisible(false);
                        scrollView = null;
                    }
                };
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState != SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideScrollbar);
                    } else {
                        scrollView = view;
                        handler.postDelayed(hideScrollbar, 2000);
                    }
                }
                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

        // onActivityCreated runs after onViewCreated, so both views already exist when a layout is
        // applied here.
        viewMode = prefs.getShowAllAlbumsLayout(getActivity());

        // For example, a stored "list" shows the list; a missing or unknown value falls back to
        // the grid, which is then saved as the layout.
        if (viewMode.equals("grid")) {

            showGridView();
        }
        else if (viewMode.equals("list")) {

            showListView();
        }else {
            showGridView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Returns false when there is no adapter yet or when no row is ticked; an empty state list
     * also gives false.
     */
    public boolean hasCheckedItems() {
        boolean hasChecked = false;

        if (adapter != null) {
            ArrayList<Boolean> checkedStates = adapter.getCheckedStates();
            hasChecked = checkedStates.contains(true);
        }

        return hasChecked;
    }

    /**
     * Deletion happens only when OK is tapped in this dialog; Cancel just closes it.
     */
    private void confirmDeleteAlbums() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.delete_album));

        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.sure));

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ArrayList<Boolean> checkedStates = adapter.getCheckedStates();

                Cursor cursor = adapter.getCursor();
                // moveToFirst returning false (an empty cursor) skips the loop, but the reload and
                // snackbar below still run.
                if ((cursor != null) && (cursor.moveToFirst())) {

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        // The cursor position is used as the index into checkedStates, which the
                        // last reload sized to the row count.
                        Boolean checked = checkedStates.get(cursor.getPosition());
                        if (checked) {

                            String albumId = cursor.getString(cursor.getColumnIndex(android.provider.BaseColumns._ID));

                            // The numeric album id is passed to the track-row deletion below, and
                            // the string form is used for the track query.
                            int stringId = Integer.parseInt(albumId);


                            // Returns the album's tracks with their file path column, so that each
                            // file can be found on storage.
                            Cursor audioCursor = musicStoreHelper.queryTrackList(getActivity(), albumId);

                            if (audioCursor != null && (audioCursor.moveToFirst())) {
                                audioCursor.moveToFirst();

                                while (!audioCursor.isAfterLast()) {

                                    // Find file for each selected track and delete it....
                                    String trackpath = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                                    // Each file is checked for existence first; a failed delete is
                                    // logged and the loop moves on to the next track.
                                    File file = new File(trackpath);

                                    if (file != null && file.exists()) {
                                        try {

                                            if (file.delete()) {
                                                // Runs after each file that is deleted, so an album
                                                // with three deleted files runs it three times.
                                                musicStoreHelper.deleteTracksByAlbum(getActivity(), stringId);
                                            } else {
                                                Log.w(TAG, "Could not delete " + trackpath);
                                            }
                                        }
                                        catch (Exception e) {

                                            e.printStackTrace();
                                        }

                                    }
                                    audioCursor.moveToNext();

                                }

                            }

                            // The rescan flag is set for each ticked album, even if none of its
                            // files could be deleted.
                            prefs.setRescanNeeded(getActivity(), true);

                            audioCursor.close();
                        }
                        cursor.moveToNext();
                    }
                }

                // The checks are cleared and loader 0 restarts, so the list is queried again and
                // the deleted albums can drop out.
                adapter.notifyDataSetChanged();
                adapter.resetCheckedStates(adapter.getCount());

                getLoaderManager().restartLoader(0, null,
                        AllAlbumsFragment.this);

                // Show SnackBar
                showSnackbar(getString(R.string.rescan));

                dialog.dismiss();
            }

        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();

    }


    /**
     * Only id 0 builds a loader; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Startup loader which will take care of fetching data
        // it bundles URI, projection, selection criteria and sort order in one fragment called cursor

        Loader<Cursor> tracksLoader = null;

        switch (id) {

            case 0:
                // Implementation of the CursorLoader
                tracksLoader = new CursorLoader(

                        getActivity(),
                        Albums.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        sortOrder);
                break;
        }

        return tracksLoader;

    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Besides swapCursor, the adapter's cursor field is set before the section index is built
        // from the new rows.
        adapter.swapCursor(cursor);
        adapter.cursor = cursor;
        adapter.buildSectionIndex();


        // The checked-state list is resized to the new row count, keeping each position a valid
        // index and clearing any earlier ticks.
        adapter.resetCheckedStates(adapter.getCount());
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Gives the adapter a null cursor so it no longer holds on to the loader's data.
        adapter.changeCursor(null);

    }

    /**
     * Starts the details screen with the tapped row id under "AlbumId", the same as a long press.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Get ID of album that was clicked - as an int!
        lastClickedAlbumId = (int) id;
        // Convert the ID of album clicked to string
        String albumId = Integer.toString(lastClickedAlbumId);
        // Start album details Activity
        Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
        // Pass selected album ID to the intent
        intent.putExtra("AlbumId", albumId);
        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        // Preferences are reloaded before any menu action runs.
        prefs.loadPreferences(getActivity());

        boolean consumed = false;
        Cursor cursor;

        switch (menuItemId) {

            // The Up button finishes the host activity instead of moving back in the fragment
            // stack.
            case android.R.id.home:
                // Up button closes the activity
                getActivity().finish();
                consumed = true;
                break;

            case R.id.add_to_playlist:

                // For each ticked album, all of its track ids are collected, and the selection is
                // cleared before the dialog opens.
                boolean hasChecked = hasCheckedItems();

                if (hasChecked) {

                    cursor = adapter.getCursor();
                    selectedIds.clear();

                    if ((cursor != null) && (cursor.moveToFirst())) {

                        int count = 0;
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {

                            // count moves in step with the cursor, so it matches the row position
                            // used as the checked-state index.
                            boolean checked = adapter.checkedStates.get(count);
                            if (checked) {

                                String albumId = cursor.getString(cursor.getColumnIndex(android.provider.BaseColumns._ID));

                                // Each album's track cursor is closed after reading, before the
                                // next album row is processed.
                                Cursor audioCursor = musicStoreHelper.queryTrackIds(getActivity(), albumId);
                                if (audioCursor != null && (audioCursor.moveToFirst())) {
                                    audioCursor.moveToFirst();

                                    while (!audioCursor.isAfterLast()) {

                                        String idString =
                                                audioCursor.getString(
                                                        cursor.getColumnIndex(
                                                                android.provider.BaseColumns._ID));

                                        selectedIds.add(idString);

                                        audioCursor.moveToNext();
                                    }

                                }
                                if (audioCursor != null) {
                                    audioCursor.close();
                                }

                            }
                            count++;
                            cursor.moveToNext();
                        }

                    }
                    // Uncheck (deselect) check boxes for all entries
                    adapter.resetCheckedStates(adapter.getCount());
                    adapter.notifyDataSetChanged();
                    // If the select-all box was ticked, unticking it fires its listener, which
                    // clears all rows again and redraws.
                    selectAllCheckBox.setChecked(false);

                    Bundle bundle = new Bundle();
                    // The dialog gets the collected ids under the "audioIds" key.
                    bundle.putStringArrayList("audioIds", selectedIds);
                    // Launch  Playlist Detail Dialog
                    DetailDialogFragment newFragment = new DetailDialogFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    newFragment.setTargetFragment(newFragment, 400);
                    newFragment.setArguments(bundle);
                    newFragment.show(fm, "detailDiag");

                    consumed = true;

                    }else{

                        // With nothing ticked, only a snackbar is shown and consumed stays false.
                        showSnackbar(getString(R.string.nothing_ticked));
                    }
                    break;


            // Call alert dialog
            case R.id.delete_tracks_from_sdcard:

                hasChecked = hasCheckedItems();

                if (hasChecked) {

                    // The item counts as handled as soon as the dialog opens, before the user has
                    // confirmed anything.
                    confirmDeleteAlbums();

                    consumed = true;

                    } else {

                    showSnackbar(getString(R.string.nothing_ticked));

                }
                break;


            case R.id.sort_album:
                // Each sort item sets the order clause and restarts loader 0; for example,
                // sort_artist_desc gives "artist DESC".
                sortOrder =  Albums.ALBUM + " ASC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            case R.id.sort_artist:
                sortOrder =  Albums.ARTIST + " ASC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            case R.id.sort_album_desc:
                sortOrder =  Albums.ALBUM + " DESC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            case R.id.sort_artist_desc:
                sortOrder =  Albums.ARTIST + " DESC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            case R.id.sort_year:
                sortOrder =  Albums.FIRST_YEAR + " ASC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            case R.id.sort_year_desc:
                sortOrder =  Albums.FIRST_YEAR + " DESC";
                getLoaderManager().restartLoader(0, null,
                        this);
                consumed = true;
                break;

            default:
                break;
        }
        // A false result leaves the item to other handlers, such as the host activity.
        return consumed;
    }



    @Override
    public void onStart()
    {

        super.onStart();
    }

    @Override
    public void onAttach (Activity act)
    {

        super.onAttach(act);
    }

    @Override
    public void onDetach ()
    {

        super.onDetach();
    }

    @Override
    public void onStop ()
    {

        super.onStop();
    }

    @Override
    public void onResume ()
    {

        super.onResume();
    }

    // Helper method to show a SnackBar w/ the given text label
    private void showSnackbar(String text) {

        // getView() must be non-null here, so this can only be called while the fragment's view
        // exists.
        Snackbar.make(getView(), text, Snackbar.LENGTH_LONG)
                .show();
    }


    /**
     * A chosen colour takes priority over the theme image; the layout is only changed if
     * mainlayout is found.
     */
    public void applyBackground() {
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

        // Decide whether to use a background image or colour - colour will take precedence if set
        boolean useColor = prefs.isBackgroundNewSelected(getActivity());

        if (useColor) {
            String colorString = prefs.getNewBackgroundSelected(getActivity());
            long l = 0;
            // parse to long first
            try {
                // Parsing as a long allows values above Integer.MAX_VALUE, such as 4294901760
                // (0xFFFF0000); if parsing fails, l stays 0.
                l = Long.parseLong(colorString);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            // then cast to an int for setting the drawable color
            int androidColor = (int) l;
            // The int cast keeps the low 32 bits, so 4294901760 becomes -65536, opaque red as an
            // ARGB int; 0 gives a fully transparent background.
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(androidColor);
            }

        }
        else {
            // If no colour set,apply the image  for the current theme
            int resId = getActivity().getResources().getIdentifier("shadow_left", "drawable",
                    getActivity().getPackageName());
            // getIdentifier returns 0 if no drawable with that name exists, and
            // setBackgroundResource(0) then removes the background.
            if (mainLayout != null) {
                mainLayout.setBackgroundResource(resId);
            }

        }
    }


    /**
     * Sets the adapter's mode, saves "grid" as the preferred layout, and shows only the grid.
     */
    public void showGridView() {

        adapter.setViewMode("grid");
        prefs.setShowAllAlbumsLayout(getActivity(), "grid");

        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Same as showGridView but for the list, saving "list" as the preferred layout.
     */
    public void showListView() {

        adapter.setViewMode("list");
        prefs.setShowAllAlbumsLayout(getActivity(), "list");

        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
    }

    @Override
    public Object[] getSections() {
        Log.i(TAG, "getSections");
        return sections;
    }

    @Override
    public int getPositionForSection(int section) { //This is the position that we are in

        Log.i(TAG, "getPositionForSection");
        return sectionIndexMap.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int arg0) {
        Log.i(TAG, "getSectionForPosition");
        return 0; //This is the position of the section that we are in
    }

}
