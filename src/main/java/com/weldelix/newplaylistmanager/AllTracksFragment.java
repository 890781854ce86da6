/*
 * Shows every external audio track from MediaStore in either a list or a grid, both backed by one
 * adapter. Loader 0 builds its query from the projection, whereClause, selectionArgs and sortOrder
 * fields, and sort menu items, the quick query dialog and unticking select-all change those fields
 * and restart it. Every finished load resets the adapter's tick flags. Bulk actions read the
 * ticked rows through collectSelectedIds and pass the track ids to dialogs. Long-press and the dot
 * menu record the pressed row in selectedTitle, selectedTrackId and selectedPosition, which the
 * context menu and the play dialog read later.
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

public class AllTracksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener{
    View rootView;
    /**
     * Title of the last long-pressed or dot-menu row; used as the context menu header, and the
     * context actions run only while it is non-null.
     */
    String selectedTitle;
    /**
     * MediaStore _ID of that row, read by the play dialog and the playlist lookup.
     */
    Long selectedTrackId;
    private AsyncListView trackList;
    private AsyncGridView trackGrid;
    private AllTracksAdapter trackAdapter;
    private int clickedTrackId;
    private CheckBox selectAllBox;
    private ImageButton listViewButton;
    private ImageButton gridViewButton;
    /**
     * Layout name read from preferences in onActivityCreated.
     */
    private String viewMode;
    /**
     * Cursor position of that row; the context actions tick and highlight it.
     */
    private int selectedPosition;
    private AllTracksAdapter.OnDotMenuClickListener clickListener;
    /**
     * Columns the loader requests; set once in onCreate.
     */
    private String[]  projection;
    /**
     * Loader sort clause. A null value leaves the order to the provider.
     */
    private String    sortOrder;
    /**
     * Loader selection clause and its arguments; both are null when no filter is applied.
     */
    private String    whereClause;
    private String[] selectionArgs;
    private FirebaseAnalytics analytics;
    /**
     * Used as the analytics screen name, the event name and the event's parameter key.
     */
    private static String SCREEN_NAME = "showalltracksFragment";


    SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    PlaylistFileManager trackHelper = new PlaylistFileManager();
    private MediaStoreHelper helperState = new MediaStoreHelper();
    private TrackQueries helperCache = new TrackQueries();
    /**
     * Track ids gathered from ticked rows. The same list is cleared and refilled on every collect
     * and then put into dialog arguments.
     */
    ArrayList<String> selectedIds = new ArrayList<>();


    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The loader query needs _ID, DATA and TITLE: _ID and TITLE for the selected row, and DATA
        // for deletion.
        projection = new String[] {  MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.YEAR,MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID};

        // Default order is by title; the sort menu items and the quick query dialog replace it.
        sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), SCREEN_NAME, null);

        final Bundle params = new Bundle();
        params.putString(SCREEN_NAME, SCREEN_NAME);
        analytics.logEvent(SCREEN_NAME, params);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView =
                inflater.inflate(R.layout.listview_main_activity_grid, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        clickListener = new AllTracksAdapter.OnDotMenuClickListener(){
            public void onDotMenuClick(int position) {

                // getItem returns the adapter's cursor positioned at that row. moveToFirst fails
                // on an empty cursor, so nothing happens then; otherwise the cursor is moved back
                // to the row before it is read.
                Cursor cursor = (Cursor) trackAdapter.getItem(position);

                if (cursor != null)
                {
                    if (cursor.moveToFirst()) {

                        cursor.moveToPosition(position);
                        selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        selectedPosition = position;
                        // The context menu is opened on the list view, whose registration leads to
                        // onCreateContextMenu.
                        trackList.showContextMenu();
                    }
                }
            }
        };

        // Loader 0 is the only id onCreateLoader handles; the query fields set in onCreate are
        // used here.
        getLoaderManager().initLoader(0, null, this);


        final AlbumArtProvider provider = new AlbumArtProvider(getActivity());
        final ItemManager.Builder itemManager =
                new ItemManager.Builder(provider);
        // The builder is configured once and build() is called separately for the list and the
        // grid. Both prefetch 14 items with 4 threads.
        itemManager.setPreloadItemsEnabled(true).setPreloadItemsCount(14);
        itemManager.setThreadPoolSize(4);


        trackAdapter = new AllTracksAdapter(getActivity(), clickListener);
        trackAdapter.areAllItemsEnabled();

            //Initialise track ListView

            trackList = (AsyncListView) rootView.findViewById(R.id.list);
            trackList.setItemManager(itemManager.build());

            //Initialise track GridView

            trackGrid = (AsyncGridView) rootView.findViewById(R.id.grid);
            trackGrid.setItemManager(itemManager.build());

            trackList.setOnItemClickListener(this);
            trackGrid.setOnItemClickListener(this);


        selectAllBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);

        // Ticking or unticking marks every row to match the box.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                trackAdapter.setAllChecked(selectAllBox.isChecked());

                // Unticking also drops any quick query filter and sort, then reloads the full
                // track list in provider order. That reload resets the tick flags again when it
                // finishes.
                if (selectAllBox.isChecked() == false)
                {
                    selectionArgs = null;
                    whereClause = null;
                    sortOrder = null;
                    getLoaderManager().restartLoader(0, null, AllTracksFragment.this);// restart the loader with new parameters
                }

                trackAdapter.notifyDataSetChanged();
            }
        });

        // Long-press records the row the same way as the dot menu but opens the play dialog
        // instead. Returning true consumes the press, so the registered context menu does not open
        // from it.
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) trackAdapter.getItem(position);
                if (cursor != null)
                {
                    if (cursor.moveToFirst()) {

                        cursor.moveToPosition(position);
                        selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        selectedPosition = position;
                        showPlaySongDialog();
                    }
                }
                return true;
            }});

        trackGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) trackAdapter.getItem(position);
                if (cursor != null)
                {
                    if (cursor.moveToFirst()) {

                        cursor.moveToPosition(position);
                        selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        selectedTrackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        selectedPosition = position;
                        showPlaySongDialog();
                    }
                }
                return true;
            }});

        listViewButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listViewButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showListView();
            }
        });

        gridViewButton = (ImageButton) rootView.findViewById(R.id.menu_grid);

        gridViewButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showGridView();
            }
        });

        // Both views share the adapter, so tick flags and cursor are the same whichever view is
        // visible.
        trackList.setAdapter(trackAdapter);
        trackGrid.setAdapter(trackAdapter);
        registerForContextMenu(trackList);
        registerForContextMenu(trackGrid);
        setHasOptionsMenu(true);
        applyBackground();

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On KitKat and later, the fast scroll thumb shows while a view scrolls and is hidden two
        // seconds after scrolling stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            trackList.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView mListView;
                private Handler mHandler = new Handler();
                private Runnable hideRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        mListView.setFastScrollAlwaysVisible(false);
                        mListView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view, final int scrollState)
                {

                    if (scrollState != SCROLL_STATE_IDLE)
                    {
                        view.setFastScrollAlwaysVisible(true);
                        // Scrolling again cancels a pending hide, so the thumb stays visible until
                        // the next idle state.
                        mHandler.removeCallbacks(hideRunnable);
                    } else {
                        mListView = view;
                        // The idle view is remembered for the delayed hide, which clears the
                        // reference after use.
                        mHandler.postDelayed(hideRunnable, 2000);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount)
                {

                }
            });


            trackGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView mListView;
                private Handler mHandler = new Handler();
                private Runnable hideRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mListView != null)
                        {
                            mListView.setFastScrollAlwaysVisible(false);
                        }

                        mListView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view, final int scrollState)
                {

                    if (scrollState != SCROLL_STATE_IDLE)
                    {
                        view.setFastScrollAlwaysVisible(true);
                        mHandler.removeCallbacks(hideRunnable);
                    } else {
                        mListView = view;
                        mHandler.postDelayed(hideRunnable, 2000);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount)
                {

                }
            });
        }

        // Any saved value other than "list" opens the grid. Both show methods also write their
        // choice back to preferences.
        viewMode = preferences.getShowAllTracksLayout(getActivity());

        if (viewMode.equals("grid"))
        {
            showGridView();
        }
        else if (viewMode.equals("list"))
        {
            showListView();
        }
        else
        {
            showGridView();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        // The header comes from the row recorded just before the menu was opened.
        menu.setHeaderTitle(selectedTitle);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.alltracks_context, menu);
        super.onCreateContextMenu(menu, v, menuInfo);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                getActivity().finish();
                break;

            case R.id.search:

                showQuickQueryDialog();
                break;

            case R.id.delete_tracks_from_sdcard:

                // Each bulk action first checks for a ticked row and otherwise shows a snackbar
                // instead.
                if ( hasSelection())
                {
                    showDeleteDialog();
                }
                else
                {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;
            case R.id.editmp3:

                if ( hasSelection())
                {
                    showMp3EditDialog();
                }
                else
                {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;
            case R.id.add_to_playlist:

                if ( hasSelection())
                {
                    Cursor cursor = trackAdapter.getCursor();
                    if (cursor != null)
                    {

                        // Ids are collected before the flags are reset, because collectSelectedIds
                        // reads the flags.
                        collectSelectedIds(cursor);
                        trackAdapter.resetSelection(trackAdapter.getCount());
                        trackAdapter.notifyDataSetChanged();
                        // Unticking select-all fires its listener, which resets the filter and
                        // sort and restarts the loader.
                        selectAllBox.setChecked(false);
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("audioIds",selectedIds);
                        DetailDialogFragment detailDiag = new DetailDialogFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        detailDiag.setTargetFragment(detailDiag, 200);
                        detailDiag.setArguments(bundle);
                        detailDiag.show(fm, "detailDiag");
                    }
                }
                else
                {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;

            // Each sort item replaces only sortOrder and restarts the loader, so any quick query
            // filter in whereClause stays applied.
            case R.id.sort_track:
                sortOrder = MediaStore.Audio.Media.TRACK + " ASC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_track_desc:
                sortOrder = MediaStore.Audio.Media.TRACK + " DESC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_artist:
                // Artist and album sorts break ties by track number in the same direction.
                sortOrder = MediaStore.Audio.Media.ARTIST + " ASC, " + MediaStore.Audio.Media.TRACK + " ASC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_artist_desc:
                sortOrder = MediaStore.Audio.Media.ARTIST + " DESC, " + MediaStore.Audio.Media.TRACK + " DESC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_album:
                sortOrder = MediaStore.Audio.Media.ALBUM + " ASC," + MediaStore.Audio.Media.TRACK + " ASC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_album_desc:
                sortOrder = MediaStore.Audio.Media.ALBUM + " DESC," + MediaStore.Audio.Media.TRACK + " DESC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;
            case R.id.sort_year:

                sortOrder = MediaStore.Audio.Media.YEAR + " ASC";
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;

            case R.id.sort_year_desc:
                sortOrder = MediaStore.Audio.Media.YEAR + " DESC";

                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
                break;
            default:
                break;
        }
        // Every item is reported as handled, including ones not matched here.
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;

            if (selectedTitle != null) {
                int id = item.getItemId();
                ArrayList<String> trackIds;
                Cursor cursor = trackAdapter.getCursor();

                trackAdapter.setHighlightedPosition(selectedPosition);
                // The pressed row is ticked so the selection-based actions below include it.
                trackAdapter.getCheckedItems().set(selectedPosition, true);

                switch (id) {
                    case R.id.add_to_playlist:
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst()) {

                                // This collects every ticked row, not just the pressed one, so any
                                // earlier ticks are included.
                                collectSelectedIds(cursor);
                                trackAdapter.resetSelection(trackAdapter.getCount());
                                trackAdapter.notifyDataSetChanged();
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("audioIds", selectedIds);
                                DetailDialogFragment detailDiag = new DetailDialogFragment();
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                detailDiag.setTargetFragment(detailDiag, 300);
                                detailDiag.setArguments(bundle);
                                detailDiag.show(fm, "detailDiag");
                            }
                        }
                        break;

                    case R.id.editmp3:

                        // The pressed row was ticked above, so this check passes unless the flag
                        // list was empty.
                        if (hasSelection()) {
                            showMp3EditDialog();
                            trackAdapter.setAllChecked(false);
                            trackAdapter.notifyDataSetChanged();
                        } else {
                            showSnackbar(getString(R.string.nothing_ticked));
                            // Returning false here skips the call to super.
                            return result;
                        }
                        break;

                    case R.id.playsong:

                        showPlaySongDialog();
                        trackAdapter.setAllChecked(false);
                        trackAdapter.notifyDataSetChanged();
                        break;

                    case R.id.on_playlist:
                        // Looks up the playlists that contain the pressed track. An empty result
                        // shows the nothing-ticked snackbar instead of a dialog.
                        trackIds = trackHelper.getPlaylistIdsContaining(getActivity(),selectedTrackId);
                        if (trackIds.size() > 0)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("playlistIds", trackIds);
                            FoundPlaylistDialog foundPlaylistDiag = new FoundPlaylistDialog();
                            FragmentManager fm = getFragmentManager();
                            foundPlaylistDiag.setTargetFragment(foundPlaylistDiag, 300);
                            foundPlaylistDiag.setArguments(bundle);
                            foundPlaylistDiag.show(fm, "foundPlaylistsDiag");
                        }
                        else
                        {
                            showSnackbar(getString(R.string.nothing_ticked));
                        }

                        // The tick added for the context action is cleared again, along with every
                        // other tick.
                        trackAdapter.setAllChecked(false);
                        trackAdapter.notifyDataSetChanged();
                        break;
                }

                // This runs only when the switch did not return early.
                result = super.onContextItemSelected(item);
            }

        return result;
    }



    private void showMp3EditDialog()
    {
        // Ids are gathered before the reset for the same reason as in the menu handler.
        collectSelectedIds(trackAdapter.getCursor());
        trackAdapter.resetSelection(trackAdapter.getCount());
        trackAdapter.notifyDataSetChanged();
        // Unticking select-all here also clears the query filter and reloads, as in its listener.
        selectAllBox.setChecked(false);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("audioIds",selectedIds);
        Mp3EditDialog manageDialog = new Mp3EditDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("mp3Diag");
        FragmentTransaction ft = fm.beginTransaction();

        // An existing dialog with the same tag is removed first. The transaction is committed only
        // in that case.
        if (prev != null) {

            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        manageDialog.setArguments(bundle);
        manageDialog.show(fm, "mp3Diag");
    }
    private void showQuickQueryDialog()
    {
        QuickQueryDialog queryDialog = new QuickQueryDialog();
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag("quickquery");
        // Request code 500 routes the query result back to onActivityResult.
        queryDialog.setTargetFragment(AllTracksFragment.this, 500);
        FragmentTransaction ft = fm.beginTransaction();

        if (prev != null) {

            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }

        queryDialog.show(fm, "quickquery");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Handles the quick query result. The bundle must be present under "queryresults".
        if (requestCode == 500) {

            Bundle bundle = data.getBundleExtra("queryresults");

            selectionArgs = bundle.getStringArray("selectionArgs");
            whereClause = bundle.getString("where");
            sortOrder = bundle.getString("sort_order");
            if (sortOrder.length() > 0)
            {
                // The sort string is cut before its last comma, for example "artist ASC, title
                // ASC," becomes "artist ASC, title ASC". The code expects a non-empty string to
                // contain a comma.
                sortOrder = sortOrder.substring(0, sortOrder.lastIndexOf(","));
            }
            else
            {
                // An empty sort string becomes null, so the provider's order applies.
                sortOrder = null;
            }


            // Only a result with both a selection and arguments reloads. A sort-only result is
            // kept in sortOrder and used at the next restart.
            if (selectionArgs != null && whereClause != null) {
                // The adapter is emptied before the reload so the old rows are not shown
                // meanwhile.
                trackAdapter.changeCursor(null);
                getLoaderManager().restartLoader(0, null, this);// restart the loader with new parameters
            }
        }

    }
    @Override
    public boolean getUserVisibleHint() {

        return super.getUserVisibleHint();
    }

    private void showPlaySongDialog()
    {
        if (selectedTrackId != null) {
            String trackId = String.valueOf(selectedTrackId);
            // Path, album, album id and title are each looked up by the track id and passed to the
            // play dialog as arguments.
            String songpath = helperState.getFilePath(getActivity(),trackId);
            String album = helperState.getAlbumName(getActivity(),trackId);
            String albumId = String.valueOf(helperState.getAlbumIdForTrack(getActivity(), trackId).longValue());
            String title = helperState.getTrackTitle(getActivity(), trackId);


            Bundle args = new Bundle();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            PlaySongFragment playSongDiag = new PlaySongFragment();

            args.putString("Title", title);
            args.putString("SongPath", songpath);
            args.putLong("Song_id", selectedTrackId);
            args.putString("Album_id", albumId);
            args.putString("Album", album);
            playSongDiag.setArguments(args);
            playSongDiag.show(fm, "playSong");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader;


        switch (id)
        {
            case 0:
                // The query fields are read when the loader is created, so a restart after
                // changing them runs the new query.
                loader = new CursorLoader(

                        getActivity(),   // Parent activity context
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,        // Table to query
                        projection ,     // Projection to return
                        whereClause,            // Selection clause
                        selectionArgs,            // Selection arguments
                        sortOrder             // Sort order
                );
                break;

            default:
                // An invalid id was passed in
                loader = null;
                break;

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

        // swapCursor replaces the cursor without closing the old one, which the loader owns. The
        // adapter's own cursor field is kept in step.
        trackAdapter.swapCursor(c);
        trackAdapter.cursor = c;
        trackAdapter.buildSectionIndex();
        // Every load resets the tick flags with the new row count, so ticks do not survive a
        // reload or a re-sort.
        trackAdapter.resetSelection(trackAdapter.getCount());
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the previously created loader is being reset, and thus
     * making its data unavailable.  The application should at this point
     * remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Clears both cursor references so the adapter no longer uses the released data.
        trackAdapter.swapCursor(null);
        trackAdapter.cursor = null;
    }



    /**
     * Walks the cursor from the first row and uses a counter as the index into the adapter's tick
     * flags. The counter and cursor position advance together, so flag i matches row i. The cursor
     * is left after the last row, and a null or empty cursor leaves selectedIds empty.
     */
    public void collectSelectedIds(Cursor c)
    {


        selectedIds.clear();

        if (c != null)
        {
            if (c.moveToFirst()) {
                int counter = 0;
                c.moveToFirst();

                while (! c.isAfterLast())
                {
                    if (trackAdapter.checkedItems.get(counter))
                    {
                        int idColumnIndex = c.getColumnIndex(MediaStore.Audio.Media._ID);
                        String trackId = c.getString(idColumnIndex);
                        selectedIds.add(trackId);
                    }
                    counter++;
                    c.moveToNext();
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    public void onStart() {

        super.onStart();
    }


    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // For a cursor-backed adapter, id is the row's _ID, which is narrowed to int and passed to
        // the details screen as text.
        clickedTrackId = (int) id;
        String audioId = Integer.toString(clickedTrackId);
        Intent intent = new Intent(getActivity(), tracksdetails_Activity.class);
        intent.putExtra("TrackId",audioId);
        startActivity(intent);

    }



    /**
     * Shows a confirmation dialog. On OK, every ticked track is deleted from storage and from
     * MediaStore, and the refresh preference is set.
     */
    private void showDeleteDialog() {


        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.delete_track));

        TextView comments = (TextView) dialog.findViewById(R.id.commentText);
        comments.setText(getString(R.string.sure));

        final Button OKButton = (Button) dialog.findViewById(R.id.okbutton);

        OKButton.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                if ( hasSelection())
                {
                    // The flags are copied first because deleteTrackFile resets the adapter's
                    // selection after each deletion, which would otherwise clear the remaining
                    // ticks during the loop.
                    ArrayList<Boolean> checkedIds = new ArrayList<>(trackAdapter.getCheckedItems());

                    try {

                        Cursor cursor = trackAdapter.getCursor();
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst()) {

                                cursor.moveToFirst();
                                while (!cursor.isAfterLast())
                                {
                                    // The cursor position is used as the index into the copied
                                    // flags.
                                    if (checkedIds.get(cursor.getPosition()))
                                    {
                                        int dataColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                                        int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                                        String trackFile = cursor.getString(dataColumnIndex);
                                        String trackId   = cursor.getString(idColumnIndex);
                                        deleteTrackFile(trackFile,trackId);
                                    }
                                    cursor.moveToNext();
                                }
                            }
                        }
                        trackAdapter.resetSelection(trackAdapter.getCount());
                        trackAdapter.notifyDataSetChanged();
                    } catch (Exception e) {e.printStackTrace();}

                }

                // The refresh flag is set and the dialog closed even when nothing was ticked or a
                // deletion threw.
                preferences.setRefreshNeeded(getActivity(), true);
                dialog.dismiss();
            }


        });

        Button cancel = (Button) dialog.findViewById(R.id.cancelbutton);

        cancel.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                dialog.dismiss();
            }


        });

        dialog.show();
    }

    /**
     * Deletes the file, then checks that it is gone. If the file remains, a warning with its path
     * is shown; otherwise the MediaStore row for the id is deleted and the tick flags are reset. A
     * null name or id does nothing, and an id that is not a number throws NumberFormatException to
     * the caller.
     */
    public void deleteTrackFile(String filename,String audioIdString)
    {
        int audioId;

        if ((audioIdString != null) && (filename != null)) {

            audioId = Integer.parseInt(audioIdString);

            File file = new File(filename);

            if (file != null) {

                if (file.exists()) {
                    try {
                        file.delete();
                        if (file.exists()) {
                            showMessageDialog(getString(R.string.warning), getString(R.string.unable_to_delete_tracks_from_sdcard) + "\n\r" + file.toString());
                        } else {
                            try {
                                helperState.deleteTrack(getActivity(),audioId);
                                trackAdapter.notifyDataSetChanged();
                                trackAdapter.resetSelection(trackAdapter.getCount());
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        }
    }

    private void showMessageDialog(String title, String message)
    {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment diagFragment = new MessageBoxDialogFragment();
        diagFragment.setArguments(args);
        diagFragment.show(fm, "messageBox");
    }


    public boolean hasSelection()
    {
        if (trackAdapter !=  null)
        {
            // True as soon as any row flag is true. It is false for an empty flag list or a
            // missing adapter.
            return trackAdapter.getCheckedItems().contains(true);

        }

        return false;
    }

    private void showSnackbar(String message)
    {
        final Snackbar snackBar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        snackBar.show();
    }

    public void applyBackground()
    {

        int colourValue = 0;

        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
        boolean colourPreference = preferences.isBackgroundNewSelected(getActivity());

        if (colourPreference)
        {
            String colour = preferences.getNewBackgroundSelected(getActivity());
            try
            {
                // The colour is stored as a decimal string and parsed as a long so values above
                // the int range fit; the cast keeps the low 32 bits. For example, "4294901760"
                // becomes -65536, which is 0xFFFF0000. A parse failure leaves 0.
                colourValue = (int) Long.parseLong(colour);

            } catch (NumberFormatException e1) {e1.printStackTrace();}


            if (layout != null)

                layout.setBackgroundColor(colourValue);
        }

        else
        {
            // Otherwise the background is the drawable named "shadow_left", looked up by name in
            // the app's package.
            int img_attrs = getActivity().getResources().getIdentifier("shadow_left",
                    "drawable", getActivity().getPackageName());

            if (layout != null)

                layout.setBackgroundResource(img_attrs);

        }

    }

    /**
     * Switches the adapter to grid mode, saves the choice and shows only the grid. showListView
     * below does the same for the list.
     */
    public void showGridView()
    {
        trackAdapter.setViewMode("grid");
        preferences.setShowAllTracksLayout(getActivity(),"grid");
        trackGrid.setVisibility(View.VISIBLE);
        trackList.setVisibility(View.GONE);
    }

    public void showListView()
    {
        trackAdapter.setViewMode("list");
        preferences.setShowAllTracksLayout(getActivity(),"list");
        trackList.setVisibility(View.VISIBLE);
        trackGrid.setVisibility(View.GONE);
    }

}
