/*
 * Lists every artist in the device's MediaStore, sorted by name, in a list and a grid that share
 * one AllArtistsAdapter; only one of the two is visible, and the choice is saved in preferences. A
 * CursorLoader with id 0 feeds the adapter in onLoadFinished, which also rebuilds the section
 * index and resets the tick states. Tapping an artist opens the artist details screen. The
 * add-to-playlist menu item expands each ticked artist into its track IDs and hands them to a
 * DetailDialogFragment. Fast-scroll thumbs and the themed background follow user preferences.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

public class ShowAllArtistsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Used as the analytics screen name, the event name, and both the key and the value of the
     * logged bundle.
     */
    private static String TAG = "showallArtistsFragment";

    /**
     * Ascending by artist name; the checked states and the section index follow this row order.
     */
    public String sortOrder;
    private AllArtistsAdapter adapter;
    private ImageButton listButton;
    private ImageButton gridButton;
    private CheckBox selectAllCheckBox;
    View rootView;

    private AsyncListView listView;
    private AsyncGridView gridView;
    private FirebaseAnalytics analytics;
    /**
     * Columns requested from the artists table; _ID is listed twice.
     */
    private String[] projection;


    SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    PlaylistFileManager selectionState = new PlaylistFileManager();
    TrackQueries artistLookup = new TrackQueries();
    MediaStoreHelper trackQuery = new MediaStoreHelper();

    /**
     * Track IDs gathered by the last add-to-playlist action; cleared at the start of each one.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();
    private String viewMode;

    // ================= LIFECYCLE AND OTHER INTERACTION METHODS =================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projection = new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists._ID};
        sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";

        // Records a screen view and one event each time the fragment is created.
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), TAG, null);
        Bundle bundle = new Bundle();
        bundle.putString(TAG, TAG);
        analytics.logEvent(TAG, bundle);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * True only when an adapter exists and at least one of its tick states is true.
     */
    public boolean hasCheckedItems() {
        if (adapter != null) {
            ArrayList<Boolean> myList = adapter.getCheckedStates();
            if (myList.contains(true)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the View for this fragment; it holds both the list and the grid
        rootView = inflater.inflate(R.layout.listview_main_activity_grid, container, false);

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    // ============== BIND THE ADAPTER TO THE LISTVIEW AND GRIDVIEW ============

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Starts or reconnects loader 0; its cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // Album art is loaded through the smoothie ItemManager, with preloading turned on at a
        // count of 14 and a pool of 4 threads.
        final CachedAlbumArtLoader loader = new CachedAlbumArtLoader(getActivity());
        ItemManager.Builder builder = new ItemManager.Builder(loader);


        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(14);
        builder.setThreadPoolSize(4);

        adapter = new AllArtistsAdapter(getActivity());


        listView = (AsyncListView) getView().findViewById(R.id.list);
        gridView = (AsyncGridView) getView().findViewById(R.id.grid);


        // Both views share the adapter; only one of them is visible at a time
        listView.setAdapter(adapter);
        gridView.setAdapter(adapter);
        // Each view gets its own ItemManager built from the same builder and art loader.
        listView.setItemManager(builder.build());
        gridView.setItemManager(builder.build());
        // Taps in either view go to onItemClick.
        listView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Ticks or unticks every artist at once, then redraws both views through the
                // shared adapter.
                adapter.setAllChecked(selectAllCheckBox.isChecked());
                adapter.notifyDataSetChanged();

            }

        });

        // Switching layouts goes through showList and showGrid, which also save the choice.
        listButton = (ImageButton) rootView.findViewById(R.id.menu_list);

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showList();
            }

        });

        gridButton = (ImageButton) rootView.findViewById(R.id.menu_grid);

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showGrid();

            }

        });

        // Both views are registered for long-press context menus.
        registerForContextMenu(listView);
        registerForContextMenu(gridView);

        // Needed for onOptionsItemSelected to receive the home and add-to-playlist items.
        setHasOptionsMenu(true);

        // Runs after rootView is assigned, because updateBackground looks up the main layout in
        // it.
        updateBackground();
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The scroll listeners and the saved-layout restore below run only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Show the fast-scroll thumb while scrolling and hide it two seconds after scrolling stops
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView scrolledView;

                private Handler handler = new Handler();

                private Runnable hideFastScroll = new Runnable() {
                    public void run() {
                        scrolledView.setFastScrollAlwaysVisible(false);
                        scrolledView = null;
                    }
                };

                public void onScrollStateChanged(AbsListView view, int state) {
                    // Any non-idle state cancels a pending hide, so the thumb stays visible while
                    // scrolling resumes.
                    if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        this.handler.removeCallbacks(hideFastScroll);
                    } else {
                        // The view is kept so that the delayed runnable knows which one to hide;
                        // the runnable then clears the reference.
                        this.scrolledView = view;
                        this.handler.postDelayed(this.hideFastScroll, 2000);
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // The grid has the same behaviour with its own handler and runnable, so the two views'
            // timers do not cancel each other.
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView scrolledView;

                private Handler handler = new Handler();

                private Runnable hideFastScroll = new Runnable() {
                    public void run() {
                        scrolledView.setFastScrollAlwaysVisible(false);
                        scrolledView = null;
                    }
                };

                public void onScrollStateChanged(AbsListView view, int state) {
                    if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        this.handler.removeCallbacks(hideFastScroll);
                    } else {
                        this.scrolledView = view;
                        this.handler.postDelayed(this.hideFastScroll, 2000);
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            // Restores the saved layout, and any value other than "list" falls back to the grid;
            // showGrid and showList store the choice again.
            viewMode = preferences.getShowAllArtistsLayout(getActivity());
            if (viewMode.equals("grid")) {
                showGrid();
            } else if (viewMode.equals("list")) {
                showList();
            } else {
                showGrid();
            }

        }

    }

    // OPENS THE ARTIST DETAILS SCREEN AND PASSES THE SELECTED ITEM ID

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is the artist _ID. It is passed as a string both to look up the artist's name
        // and to the details screen under "ArtistId".
        String artist = artistLookup.getArtistName(getActivity(), Long.toString((int) id));
        Intent intent = new Intent(getActivity(), showartistdetails_Activity.class);
        intent.putExtra("ArtistId", Long.toString((int) id));
        intent.putExtra("Artist", artist);
        startActivity(intent);
    }


    //============= 2 modes - showing in a listview or showing in a gridview - the choice is stored in the preferences ===================

    public void showGrid() {

        //================= Show "Grid" View Mode
        adapter.setViewMode("grid");
        preferences.setShowAllArtistsLayout(getActivity(), "grid");

        // The view that is not chosen is set to GONE, so it takes no space in the shared layout.
        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

    }

    public void showList() {
        //================== Show "List" View Mode
        adapter.setViewMode("list");
        preferences.setShowAllArtistsLayout(getActivity(),"list");

        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

    }

    // +++++++++++++ for the cursor adapter for the listview ++++++++++++++++++

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;
        // Only id 0 is known; any other id returns a null loader.
        switch (id) {

            case 0:
                cursorLoader = new CursorLoader(getActivity(),
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                break;
            default:
                break;
        }
        return cursorLoader;

    }

    // Hands the loaded cursor to the adapter and resets the ticked items
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {

        // swapCursor does not close the previous cursor, which stays with the loader; the
        // adapter's cursor field is also set because buildSectionIndex reads that field.
        adapter.swapCursor(newCursor);
        adapter.cursor = newCursor;
        adapter.buildSectionIndex();
        // On every load the ticks are reset to one false per artist, so ticks made before a reload
        // are lost.
        adapter.initChecked(adapter.getCount());
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter's data when the loader's cursor is no longer available.
        adapter.changeCursor(null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;


        switch (item.getItemId()) {


            case android.R.id.home:

                // The home button closes the hosting activity.
                getActivity().finish();
                consumed = true;

                break;

            case R.id.add_to_playlist:

                if (hasCheckedItems()) {

                    // The artist cursor and checkedStates share row order, so counter pairs each
                    // artist row with its tick.
                    Cursor cList = adapter.getCursor(); // that's all artists - now finds tracks for those user ticked

                    selectedIds.clear();

                    if (cList != null && cList.moveToFirst()) {
                        cList.moveToFirst();

                        int counter = 0;

                        while (cList.isAfterLast() == false) {
                            // For each ticked artist, every track with that ARTIST_ID is queried
                            // and its _ID appended. For example, ticking artists with 3 and 5
                            // tracks yields 8 IDs, grouped by artist in cursor order.
                            if (adapter.checkedStates.get(counter)==true) {

                                String whereVal = cList.getString(cList.getColumnIndex(MediaStore.Audio.Artists._ID));
                                String where = MediaStore.Audio.Media.ARTIST_ID + "=?";
                                String whereVal2[] = {whereVal};

                                Cursor trackCList = trackQuery.getTracksCursor(getActivity(), where, whereVal2);
                                if (trackCList != null && trackCList.moveToFirst()) {
                                    trackCList.moveToFirst();
                                    while (trackCList.isAfterLast() == false) {
                                        String track_id_String = trackCList.getString(trackCList.getColumnIndex(MediaStore.Audio.Media._ID));
                                        selectedIds.add(track_id_String);
                                        trackCList.moveToNext();
                                    }
                                }
                                if (trackCList != null) {
                                    // Each artist's track cursor is closed once its IDs have been
                                    // read.
                                    trackCList.close();
                                }
                            }

                            counter++;
                            cList.moveToNext();

                        }

                    }

                    // After the IDs are collected, every tick is cleared; unticking the select-all
                    // box also fires its listener, which clears them once more.
                    adapter.initChecked(adapter.getCount());
                    adapter.notifyDataSetChanged();
                    selectAllCheckBox.setChecked(false);

                    Bundle args = new Bundle();
                    // The dialog receives the gathered track IDs under "audioIds".
                    args.putStringArrayList("audioIds", selectedIds);
                    DetailDialogFragment diag = new DetailDialogFragment();
                    FragmentManager fm = getFragmentManager();
                    diag.setTargetFragment(diag, 400);
                    diag.setArguments(args);
                    diag.show(fm, "detailDiag");

                    consumed = true;

                } else {
                    // With nothing ticked, only a snackbar is shown and the item is reported as
                    // not consumed.
                    showSnackbar(getString(R.string.nothing_ticked));
                }

                break;

        }
        // False for items not handled here, so that other handlers can take them.
        return consumed;

    }


    // ================================================= LIFE CYCLE METHODS =================================================
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // ================= SNACKBAR ROUTINE =================

    private void showSnackbar(final String text) {
        final int snackbarDuration = Snackbar.LENGTH_LONG;
        // Anchored to the fragment's view, so it must only be called while the view exists.
        Snackbar.make(getView(), text, snackbarDuration).show();
    }

    //===================== SETS THE USER SET THEME ===========================
    public void updateBackground() {

        RelativeLayout relLay = (RelativeLayout) rootView.findViewById(R.id.mainlayout);


        // When the user has chosen a background, its stored decimal value is cast to an int
        // colour; a non-numeric value leaves 0, which is a fully transparent colour.
        Boolean colored = preferences.isBackgroundNewSelected(getActivity());

        if (colored == true) {

            String stored = preferences.getNewBackgroundSelected(getActivity());
            long converted = 0;
            try {
                converted = Long.parseLong(stored);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int intConv = (int) converted;

            if (relLay != null) relLay.setBackgroundColor(intConv);
        } else {

            // Otherwise the drawable named shadow_left is looked up by name at runtime and used as
            // the background.
            int resId = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());

            if (relLay != null) relLay.setBackgroundResource(resId);
        }
    }

}
