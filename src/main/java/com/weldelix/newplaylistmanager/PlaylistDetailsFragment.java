/*
 * Shows the members of one MediaStore playlist in a list view and a grid view that share one
 * TrackCursorAdapter, filled by a CursorLoader on the playlist id taken from the activity's intent
 * bundle or from the fragment arguments. Each row has a checked flag held by the adapter, and the
 * options and context menu items read those flags to remove tracks from the playlist, delete their
 * files and media entries, open a tag editor, or move the ticked tracks to the top. That move runs
 * as a background task that reports its start and end to the host activity through MoveCallbacks.
 * A long press starts a drag whose colon-separated clip text the drag listener parses on drop to
 * move that track. The chosen layout is saved in preferences, and flags are cleared after each
 * action and each reload.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.ContextMenu;
import android.view.DragEvent;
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
import java.util.List;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;

/**
 * Serves as the callbacks for loader id 0 and as the item click listener of both views; onAttach
 * casts the host activity to MoveCallbacks, so the activity must implement that interface.
 */
public class PlaylistDetailsFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Used as the analytics screen name, as the event name, and as both key and value of the event
     * bundle.
     */
    private static String logTag = "PlaylistDetailsFragment";
    /**
     * Reads and writes the saved layout and background choices; every call here passes the current
     * activity as context.
     */
    private SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
    private PlaylistFileManager playlistEditor = new PlaylistFileManager();
    /**
     * Used both to remove tracks from the media store and to look up a track's path, album, album
     * id and title by its audio id.
     */
    private MediaStoreHelper mediaStoreRemover = new MediaStoreHelper();
    private TrackQueries playlistStore = new TrackQueries();
    private FirebaseAnalytics analytics;

    /**
     * Shared by listView and gridView, so the cursor and the checked flags are the same whichever
     * view is shown.
     */
    private TrackCursorAdapter adapter;
    private String playlistName;
    private AsyncListView listView;
    private AsyncGridView gridView;
    private CheckBox mainCheckBox;
    private ImageButton menuListButton;
    private ImageButton menuGridButton;
    private View rootView;

    /**
     * Position and audio id of the row last tapped or whose row menu was pressed; the context menu
     * header and the play dialog read them.
     */
    private int selectedPosition;
    private TrackCursorAdapter.ItemLongPressListener selectionCallback;
    /**
     * Stays null until a row is chosen, and showPlaySongDialog does nothing while it is null.
     */
    private Long selectedTrackId;

    /**
     * Read only when the loader is created, so a new value applies only to loaders created after
     * it is set.
     */
    public String sortColumn;

    /**
     * Rebuilt by collectSelectedIds and handed to the tag editor dialog under the key "audioIds".
     */
    ArrayList<String> selectedAudioIds = new ArrayList<>();

    private String[] projection;

    /**
     * Parsed from the bundle string "playlist_Id"; stays null when that string is missing or not a
     * number.
     */
    private Long playlistId;
    private String selectedTitle;

    /**
     * A new task is created for each move request, since an AsyncTask instance can be executed
     * only once.
     */
    private PlaylistMoveTask moveTask;
    /**
     * Holds "grid" or "list" after a switch; the drag listener picks which view to query by this
     * value.
     */
    private String viewMode;

    /**
     * The callback interface to notify on tracks move events.
     */

    public interface MoveCallbacks {

        /**
         * Called when the move operation starts. This will be called on the main
         * thread before the move happens.
         */
        void onMoveStarted();

        /**
         * Called when the move operation finishes.
         */
        void onMoveFinished();

    }

    // The current MoveCallbacks.
    private MoveCallbacks moveCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra is tried first and the fragment arguments second, so the fragment works
        // whether its activity was started with the bundle or the fragment was added with
        // arguments.
        Bundle bundle = getActivity().getIntent().getBundleExtra("PLAYLIST_BUNDLE");

        if (bundle == null) {
            bundle = getArguments();
        }

        if (bundle != null && bundle.containsKey("playlistName")) {
            playlistName = bundle.getString("playlistName");
            try {
                // The id arrives as a string; a NumberFormatException is only logged.
                playlistId = Long.parseLong(bundle.getString("playlist_Id"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // DATA supplies the file path for deletion from storage, AUDIO_ID the media track id, _ID
        // the playlist member row that removal works on, and PLAY_ORDER is carried in the drag
        // payload.
        projection = new String[]{
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Media.DATE_MODIFIED
        };

        // The members' default order is play order, so cursor positions match playlist positions.
        // Drop positions and the move task depend on that.
        sortColumn = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
        // Needed for onCreateOptionsMenu to be called and add the checked-tracks menu.
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(this.getContext());

        analytics.setCurrentScreen(this.getActivity(),logTag,null);

        Bundle logBundle = new Bundle();
        logBundle.putString(logTag, logTag);
        analytics.logEvent(logTag, logBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This one layout holds both the list and the grid; onViewCreated finds both and shows
        // only one of them.
        rootView = inflater.inflate(R.layout.listview_main_activity_grid, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is the rootView returned from onCreateView.
        listView = (AsyncListView) getView().findViewById(R.id.list);

        gridView = (AsyncGridView) getView().findViewById(R.id.grid);

        // Instantiate the custom cursor adapter.
        selectionCallback = new TrackCursorAdapter.ItemLongPressListener() {
            @Override
            public void onRowMenuClicked(int position) {
                // Called when a row's menu button is pressed: records that row's audio id and
                // position, then opens the list view's context menu, whose header
                // onCreateContextMenu builds from that track.
                Cursor recent = (Cursor) adapter.getItem(position);
                recent.moveToPosition(position);
                selectedTrackId = recent.getLong(recent.getColumnIndex("audio_id"));
                selectedPosition = position;
                listView.showContextMenu();
            }
        };
        // One adapter for both views; selectionCallback lets its rows report menu presses back to
        // this fragment.
        adapter = new TrackCursorAdapter(getActivity().getBaseContext(), selectionCallback);
        adapter.areAllItemsEnabled();

        getActivity().setTitle(playlistName);


        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        // Ticks or clears every row flag at once. Calling setChecked(false) on a ticked box
        // elsewhere in this class also runs this listener and clears all flags again.
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                adapter.setAllChecked(mainCheckBox.isChecked());
                adapter.notifyDataSetChanged();
            }
        });


        // Each button shows its own view, hides the other and saves the choice through
        // switchToList or switchToGrid.
        menuListButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        menuListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToList();
            }
        });
        menuGridButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        menuGridButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switchToGrid();
            }
        });


        // Registering is what lets listView.showContextMenu in onRowMenuClicked reach
        // onCreateContextMenu.
        registerForContextMenu(listView);
        registerForContextMenu(gridView);
        // Set the adapter for the list view
        listView.setAdapter(adapter);
        gridView.setAdapter(adapter);

        // See what mode was selected in the pref's
        viewMode = prefs.getPlaylistDetailsLayout(getActivity());

        // A saved mode other than "grid" or "list" leaves both views as the layout defines them.
        // getPlaylistDetailsLayout must not return null.
        if (viewMode.equals("grid")) {
            // The stored mode is applied through the switch methods, which also write it back to
            // preferences.
            switchToGrid();
        }
        if (viewMode.equals("list")) {
            switchToList();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only id onCreateLoader builds a loader for; the loaded cursor arrives in
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        // The album art provider is wrapped in a smoothie ItemManager with preloading on, 14
        // preloaded items and a pool of 4 threads; each view gets its own manager built from the
        // same builder.
        AlbumArtProvider imageLoader = new AlbumArtProvider(getActivity());

        final org.lucasr.smoothie.ItemManager.Builder builder = new org.lucasr.smoothie.ItemManager.Builder(imageLoader);
        builder.setPreloadItemsEnabled(true);
        builder.setPreloadItemsCount(14);
        builder.setThreadPoolSize(4);

        listView.setItemManager(builder.build());
        listView.setOnItemClickListener(this);
        // Each view gets its own TrackLongClickListener, which starts the drag used for
        // reordering.
        listView.setOnItemLongClickListener(new TrackLongClickListener());
        registerForContextMenu(listView);

        gridView.setItemManager(builder.build());
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(new TrackLongClickListener());
        registerForContextMenu(gridView);

        // Scroll listeners are set only on KitKat and later; older devices keep the default fast
        // scroll behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Keeps the idle view for the delayed runnable, which clears it again after hiding
                // the thumb.
                private AbsListView lastScrolledView;

                private Handler handler = new Handler();

                private Runnable hideFastScrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        lastScrolledView.setFastScrollAlwaysVisible(false);
                        lastScrolledView = null;
                    }
                };

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // While the list moves, the fast scroll thumb stays visible and any pending
                    // hide is cancelled; once it goes idle a hide is posted 2000 ms later, so a
                    // scroll restarted within 2 seconds keeps the thumb shown.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideFastScrollRunnable);
                    } else {
                        lastScrolledView = view;
                        handler.postDelayed(hideFastScrollRunnable, 2000);

                    }
                }
            });
            // Same show-then-hide behaviour for the grid, with its own handler, runnable and last
            // view.
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView lastScrolledView;

                private Handler handler = new Handler();

                private Runnable hideFastScrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        lastScrolledView.setFastScrollAlwaysVisible(false);
                        lastScrolledView = null;
                    }
                };

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState != SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideFastScrollRunnable);
                    } else {
                        lastScrolledView = view;
                        handler.postDelayed(hideFastScrollRunnable, 2000);

                    }
                }
            });

        }


        // Only set the background when there is no detail container in the layout.

        View isATablet = getActivity().findViewById(R.id.detailContainer);
        if (isATablet == null) {
            updateBackground();
        }
    }


    //  Create a new CursorLoader with the following query parameters.......
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri uri;
        android.support.v4.content.CursorLoader cursorLoader = null;
        // Only id 0 builds a loader; any other id returns null.
        switch (i) {
            case 0:
                // Members URI of this playlist on the external volume, with no selection, so every
                // member row is returned, ordered by sortColumn.
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), uri, projection, null, null, sortColumn);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor data) {
        // Hands the new cursor to the adapter that both views use.
        adapter.swapCursor(data);

        // Save a reference to the new cursor so others can access it
        adapter.cursor = data;
        // resetChecked is given the new row count; the loops in this class index getCheckedStates
        // by cursor position, so the flags must cover every row of the cursor just loaded.
        adapter.resetState();
        adapter.resetChecked(adapter.getCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader is reset, so neither view reads the old one.
        adapter.changeCursor(null);
    }

    /**
     * Shows a MessageBoxDialogFragment with "Title" and "Message" arguments under the tag
     * "messageBox".
     */
    private void showMessage(String title, String msg) {
        Bundle args = new Bundle();

        args.putString("Title", title);
        args.putString("Message", msg);

        android.support.v4.app.FragmentManager fragMan = getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment mbdf = new MessageBoxDialogFragment();
        mbdf.setArguments(args);
        mbdf.show(fragMan, "messageBox");
    }

    // ========================================================================
    // delete the tracks from memory card
    private void deleteTracksFromSdcard() {

        // Asks for confirmation first; only the OK button deletes anything, and both buttons clear
        // all flags and the master box.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));

        TextView txtmsg = (TextView) dialog.findViewById(R.id.commentText);
        txtmsg.setText(getString(R.string.sure));

        Button btnok = (Button) dialog.findViewById(R.id.okbutton);
        btnok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Walks every row of the cursor; for each ticked one the file at DATA is deleted,
                // and only when the file is really gone is its audio id also removed from the
                // media store.
                ArrayList<Boolean> lstChecked = adapter.getCheckedStates();
                String filePath = "";
                File f;
                Cursor c = adapter.getCursor();
                // On an empty cursor moveToFirst leaves the position past the end, so the loop
                // does not run.
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    if (lstChecked.get(c.getPosition())) {

                        int keyColumn = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
                        int keyColId = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                        filePath = c.getString(keyColumn);
                        // AUDIO_ID is read as a string and parsed to the int that deleteTrack
                        // takes.
                        int trackId = Integer.parseInt(c.getString(keyColId));
                        f = new File(filePath);

                        if (f != null) {
                            if (f.exists()) {
                                try {
                                    // The boolean result of delete is not used; the exists() check
                                    // below decides whether it worked.
                                    f.delete();

                                    if (f.exists()) {
                                        // A file that still exists raises one warning dialog
                                        // naming its path, and the loop goes on with the next row.
                                        showMessage(getString(R.string.warning),
                                                getString(R.string.unable_to_delete_tracks_from_sdcard)
                                                        + "\n\r" + f.toString());
                                    } else {
                                        // remove track from media database as well
                                        try {
                                            // An exception from the media store removal is only
                                            // logged, and the loop continues.
                                            mediaStoreRemover.deleteTrack(getActivity(), trackId);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                    }

                    c.moveToNext();
                }

                dialog.dismiss();
                adapter.resetChecked(adapter.getCount());
                adapter.notifyDataSetChanged();
                mainCheckBox.setChecked(false);

            }
        });
        Button btncancel = (Button) dialog.findViewById(R.id.cancelbutton);
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel
                adapter.resetChecked(adapter.getCount());
                adapter.notifyDataSetChanged();
                mainCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // =======================================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Clears the menu before inflating so the items are never added twice.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.clear();
        String trackId = String.valueOf(selectedTrackId);

        // The header is the file name of the selected track: the path after its last "/", cut to
        // 22 characters plus "..." when it is 22 or longer. For "Some_Long_Track_Name_01.mp3" (27
        // characters) the header becomes "Some_Long_Track_Name_0..."; a path with no "/" keeps its
        // whole text.
        selectedTitle = mediaStoreRemover.getFilePath(getActivity(), trackId);

        if (selectedTitle != null && selectedTitle.length() > 0) {
            selectedTitle = selectedTitle.substring(selectedTitle.lastIndexOf("/") + 1, selectedTitle.length());
            if (selectedTitle.length() < 22) {
                int end = selectedTitle.length();
                selectedTitle = selectedTitle.substring(0, end);
            } else {
                selectedTitle = selectedTitle.substring(0, 22) + "...";
            }
        }

        // When the lookup returns null or an empty string, the header gets that value unchanged.
        menu.setHeaderTitle(selectedTitle);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.playlist_details_context_menu, menu);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_checked_tracks, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Acts only while this fragment is visible to the user. The superclass result, false by
        // default, is always returned, so the selection is still offered to other fragments.
        if (getUserVisibleHint()) {

            switch (item.getItemId()) {

                case R.id.playsong:
                    // Plays the track recorded by onRowMenuClicked or a row tap, then clears all
                    // flags.
                    showPlaySongDialog();
                    adapter.setAllChecked(false);
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.android_editmp3:
                    // The long-pressed row is ticked so that the collecting and deleting code,
                    // which reads only the checked flags, takes it in. All flags are cleared
                    // afterwards.
                    adapter.setHighlightedPosition(selectedPosition);
                    adapter.getCheckedStates().set(selectedPosition, true);
                    showEditMp3Dialog();
                    adapter.setAllChecked(false);
                    adapter.notifyDataSetChanged();
                    break;

                case R.id.android_delete_tracks:
                    // As with the editor, the long-pressed row is ticked before removal; rows
                    // ticked earlier are removed too, since deleteCheckedTracks reads every flag.
                    adapter.setHighlightedPosition(selectedPosition);
                    adapter.getCheckedStates().set(selectedPosition, true);
                    deleteCheckedTracks();
                    adapter.setAllChecked(false);
                    adapter.notifyDataSetChanged();
                    break;

            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // make sure we honour standard Back/Up behaviour
                getActivity().finish();
                break;

            // Each action below needs at least one ticked row; otherwise a snackbar reports that
            // nothing is ticked.
            case R.id.android_delete_tracks_from_sdcard:
                if (hasSelection()) {
                    deleteTracksFromSdcard();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.android_editmp3:
                if (hasSelection()) {
                    showEditMp3Dialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.android_delete_tracks:
                if (hasSelection()) {
                    // The flags and the master box are cleared right after the removal.
                    deleteCheckedTracks();
                    mainCheckBox.setChecked(false);
                    adapter.resetChecked(adapter.getCount());
                    adapter.notifyDataSetChanged();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.android_move_tracks:
                if (hasSelection()) {
                    // The task takes its snapshot of ids and flags in onPreExecute and rewrites
                    // the playlist order off the main thread.
                    moveTask = new PlaylistMoveTask();
                    moveTask.execute(playlistId);
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));

                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    //  Collects the MediaStore IDS of the tracks that are checked in the cursor to be used by further dialogs
    public void collectSelectedIds(Cursor cursor) {
        int count;

        // clear the collection every time a collectSelectedIds is made
        selectedAudioIds.clear();

        // A counter runs alongside the cursor position and indexes the flags; each ticked row adds
        // its audio_id string, in cursor order. With flags [false, true, true] the ids of rows 1
        // and 2 are added. A null or empty cursor leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            count = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                if (adapter.getCheckedStates().get(count)) {
                    String audio_id_string = cursor.getString(cursor.getColumnIndex("audio_id"));
                    selectedAudioIds.add(audio_id_string);
                }
                count++;
                cursor.moveToNext();
            }
        }

    }

    // Check to see if ANYTHING is ticked in the list and return a true if so
    public boolean hasSelection() {

        ArrayList<Boolean> states;
        // Also false while the adapter does not exist yet, that is before onViewCreated.
        if (adapter != null) {
            states = adapter.getCheckedStates();

            if (states.contains(true)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a row in either view records its audio id and position and opens the play
        // dialog for it.
        Cursor recent = (Cursor) adapter.getItem(position);
        recent.moveToPosition(position);
        selectedTrackId = recent.getLong(recent.getColumnIndex("audio_id"));
        selectedPosition = position;
        showPlaySongDialog();
    }

    private void showEditMp3Dialog() {

        // collect the audioids
        collectSelectedIds(adapter.getCursor());

        // Flags are cleared only after the ids are collected; clearing them first would hand the
        // editor an empty list.
        adapter.resetChecked(adapter.getCount());
        adapter.notifyDataSetChanged();
        mainCheckBox.setChecked(false);
        Bundle args = new Bundle();

        args.putStringArrayList("audioIds", selectedAudioIds);

        Mp3EditDialog tagEditorDialog = new Mp3EditDialog();

        android.support.v4.app.FragmentManager fragMan = getActivity().getSupportFragmentManager();

        // An editor already shown under "mp3Diag" is removed first, so only one editor is shown
        // under that tag.
        android.support.v4.app.Fragment frag = fragMan.findFragmentByTag("mp3Diag");
        android.support.v4.app.FragmentTransaction fragTransaction = fragMan.beginTransaction();

        if (frag != null) {
            fragTransaction.remove(frag);
            fragTransaction.addToBackStack((String) null);
            fragTransaction.commit();
        }

        tagEditorDialog.setArguments(args);
        tagEditorDialog.show(fragMan, "mp3Diag");

    }

    private void showPlaySongDialog() {
        String filePath;
        String albumName;
        String Album_id;
        String trackTitle;
        Bundle args = new Bundle();
        Long lAlb_id;
        // Does nothing until a row has been chosen.
        if (selectedTrackId != null) {
            String trackId = String.valueOf(selectedTrackId);

            // Path, album, album id and title are each looked up from the media store by the same
            // audio id.
            filePath = mediaStoreRemover.getFilePath(getActivity(), trackId);

            albumName = mediaStoreRemover.getAlbumName(getActivity(), trackId);

            lAlb_id = mediaStoreRemover.getAlbumIdForTrack(getActivity(), trackId);
            Album_id = String.valueOf(lAlb_id.longValue());

            trackTitle = mediaStoreRemover.getTrackTitle(getActivity(), trackId);

            // set up a bundle to pass in what we need
            android.support.v4.app.FragmentManager fragMan = getActivity().getSupportFragmentManager();
            PlaySongFragment playSongDialog = new PlaySongFragment();

            // Passed under the keys "Title", "SongPath", "Song_id", "Album_id" (as a string) and
            // "Album".
            args.putString("Title", trackTitle);
            args.putString("SongPath", filePath);
            args.putLong("Song_id", selectedTrackId);
            args.putString("Album_id", Album_id);
            args.putString("Album", albumName);

            playSongDialog.setArguments(args);
            // Display play dialog box
            playSongDialog.show(fragMan, "playSong");
        }
    }


    // This is where we initialize the callback; the activity we
    // are attaching to must implement the correct interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement MoveCallbacks.
        moveCallbacks = (MoveCallbacks) activity;

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onDetach() {
        // Drop the reference to the activity's callbacks.
        moveCallbacks = null;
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

    /**
     * Shows a snackbar with the given message.
     *
     * @param message The message to be shown.
     */
    private void showSnackbar(final String message) {
        // Anchored to the fragment's view, so it can only be used while that view exists.
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }


    public void deleteCheckedTracks() {
        // Walks the cursor from the last row to the first and removes each ticked row from the
        // playlist, then renumbers the play order once if anything was removed.
        ArrayList<Boolean> lstChecked = adapter.getCheckedStates();
        boolean blnRemoved = false;
        Cursor c;

        try {
            // If the adapter's cursor cannot be read, nothing is removed.
            c = adapter.getCursor();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // On an empty cursor moveToLast leaves the position before the first row, so the loop does
        // not run.
        c.moveToLast();

        // move backwards through the cursor from the end

        while (!c.isBeforeFirst()) {
            if (lstChecked.get(c.getPosition())) {
                // The value passed on is the member row _ID, not the track's AUDIO_ID.
                int keyColumnId = c.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);

                int audioId = c.getInt(keyColumnId);

                playlistEditor.removeTrackFromPlaylist(getActivity(), playlistId, audioId);
                blnRemoved = true;
            }
            c.moveToPrevious();
        }
        if (blnRemoved) {
            // Renumbering runs once after all removals rather than once per row.
            playlistEditor.renumberPlaylistTracks(getActivity(), playlistId);
            showSnackbar(getString(R.string.tracks_removed));
            getActivity().setTitle(playlistName);
        }

    }


    // ===========================================================================
    // REORDER selected tracks

    // Writes the playlist rows again with the ticked tracks first; it reads no adapter state.
    private void writeTrackOrder(Uri uri, ContentResolver resolver, List<String> listAudio, List<Boolean> lstChecked) {
            // Builds the new order in two passes: ticked tracks first, then unticked ones, each
            // kept in their current order. With audio ids [a, b, c, d] and flags [false, true,
            // false, true] the new order is [b, d, a, c] with play orders 0 to 3. lstChecked must
            // have at least as many entries as listAudio.
            List<String> sortedList = new ArrayList<>();
            ContentValues values = new ContentValues();
            for (int i = 0; i <= listAudio.size() - 1; i++) {
                if (lstChecked.get(i)) {
                    sortedList.add(listAudio.get(i));
                }
            }
            for (int i = 0; i <= listAudio.size() - 1; i++) {
                if (lstChecked.get(i) == false) {
                    sortedList.add(listAudio.get(i));
                }
            }

            for (int i = 0; i <= listAudio.size() - 1; i++) {
                // Every member row with each audio id is deleted before any row is inserted.
                String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
                String[] whereVal = {listAudio.get(i)};

                resolver.delete(uri, where, whereVal);
            }

            for (int i = 0; i <= listAudio.size() - 1; i++) {

                // The same ContentValues is reused; both keys are overwritten on each pass, so
                // each insert carries only the current id and its index as play order.
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, sortedList.get(i));
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (i));
                resolver.insert(uri, values);
            }

    }


    public void updateBackground() {

        RelativeLayout relLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

        // A custom colour is stored as a decimal string; parsing it as a long and casting to int
        // keeps the low 32 bits as the ARGB colour, so 4294967295 becomes -1. A value that fails
        // to parse leaves 0, a fully transparent colour.
        if (prefs.isBackgroundNewSelected(getActivity())) {

            String strColor = prefs.getNewBackgroundSelected(getActivity());
            long longColor = 0;
            try {
                longColor = Long.parseLong(strColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            int intColor = (int) longColor;
            if (relLayout != null) {
                relLayout.setBackgroundColor(intColor);

            }
        } else {

            // Otherwise the drawable named "shadow_left" is looked up by name; if it is absent
            // getIdentifier returns 0, and setBackgroundResource(0) removes the background.
            int resID = getActivity().getResources().getIdentifier("shadow_left"
                    , "drawable",
                    getActivity().getPackageName());
            if (relLayout != null) {

                relLayout.setBackgroundResource(resID);

            }
        }

    }

    public void switchToGrid() {
        // The adapter, the saved preference and viewMode are all updated, so row layouts, the next
        // start and the drag listener agree with the visible view.
        adapter.setLayoutMode("grid");
        prefs.setPlaylistDetailsLayout(getActivity(), "grid");
        viewMode = "grid";
        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }


    public void switchToList() {
        // Mirror of switchToGrid for the list view.
        adapter.setLayoutMode("list");
        prefs.setPlaylistDetailsLayout(getActivity(), "list");
        viewMode = "list";
        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
    }

    // handle the listeners for drag events

    class TrackDragListener implements View.OnDragListener {

        /**
         * Adapter positions from pointToPosition, where -1 means no row; a fresh listener is set
         * on both views for each long press, so both fields start at -1 for every drag.
         */
        public int dragStart = -1;

        public int dragTarget = -1;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int lastItem;
            int firstItem;
            Long fromPlaylistId;
            int trackId;
            String audioId;
            String playOrder;
            int dropPositionList;
            boolean result = true;
            // viewMode follows the view shown. Only the view matching it handles drag events; any
            // other value returns true and does nothing.
            if (viewMode.equals("list")) {
                switch (event.getAction()) {

                    // Each move recomputes the row under the pointer. When it is within one row of
                    // the last visible row the view scrolls to the row after it, and within one
                    // row of the first visible row to the row before it; with rows 10 to 20
                    // visible, a target of 19 scrolls to 21 and a target of 11 scrolls to 9.
                    // Nothing scrolls while the pointer is over the start row or over no row.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // follow the drag position and scroll near the edges
                        listView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (dragStart == -1) {
                            dragStart = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        }
                        dragTarget = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        lastItem = listView.getLastVisiblePosition();
                        firstItem = listView.getFirstVisiblePosition();

                        if (dragTarget != -1 && dragTarget != dragStart) {

                            // last items for smooth scroll
                            if (dragTarget == lastItem - 1 || dragTarget == lastItem || dragTarget == lastItem + 1) {
                                listView.smoothScrollToPosition(lastItem + 1);
                                break;
                            }

                            // first item for smooth scroll
                            if (dragTarget == firstItem - 1 || dragTarget == firstItem + 1 || dragTarget == firstItem) {
                                listView.smoothScrollToPosition(firstItem - 1);
                                break;
                            }

                        }
                        break;

                    // Records the row under the point where the drag began.
                    case DragEvent.ACTION_DRAG_STARTED:
                        dragStart = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        break;

                    case DragEvent.ACTION_DROP:
                        // Gets the item containing the dragged data
                        dropPositionList = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        ClipData data = event.getClipData();

                        // The drop is handled only over a row and with clip data present;
                        // otherwise false is returned. The text has the form
                        // position:audioId:playlistId:playOrder:memberId, so "3:812:5:4:97" gives
                        // audio id 812, source playlist 5 and member row 97.
                        if (data != null && data.getItemCount() > 0 && dropPositionList != -1) {
                            String CIPtext = data.getItemAt(0).getText().toString();
                            String[] aCIPtext = CIPtext.split(":");

                            audioId = aCIPtext[1];

                            trackId = Integer.parseInt(aCIPtext[4]);
                            try {
                                fromPlaylistId = Long.parseLong(aCIPtext[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                fromPlaylistId = null;
                            }

                            // delete track from old position
                            playlistEditor.removeTrackFromPlaylist(getActivity(), fromPlaylistId, trackId);
                            // renumber old playlist
                            playlistEditor.renumberPlaylistTracks(getActivity(), fromPlaylistId);

                            // At this point the member row has been removed from the source
                            // playlist and its order renumbered; shiftTracksInPlaylist below then
                            // places the audio id at the drop position in that same playlist, and
                            // the flags are reset after each step.
                            adapter.notifyDataSetChanged();
                            adapter.resetChecked(adapter.getCount());

                            // move track to new playlist position
                            playlistEditor.shiftTracksInPlaylist(getActivity(), fromPlaylistId, audioId, dropPositionList);
                            adapter.notifyDataSetChanged();
                            adapter.resetChecked(adapter.getCount());
                        } else {
                            result = false;
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:


                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    default:
                        break;
                }
            } else if (viewMode.equals("grid")) {

                // Same handling as the list branch, using the grid's positions.
                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_LOCATION:
                        // follow the drag position and scroll near the edges
                        gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (dragStart == -1) {
                            dragStart = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        }
                        dragTarget = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        lastItem = gridView.getLastVisiblePosition();
                        firstItem = gridView.getFirstVisiblePosition();

                        if (dragTarget != -1 && dragTarget != dragStart) {

                            // last items for smooth scroll
                            if (dragTarget == lastItem - 1 || dragTarget == lastItem || dragTarget == lastItem + 1) {
                                gridView.smoothScrollToPosition(lastItem + 1);
                                break;
                            }

                            // first item for smooth scroll
                            if (dragTarget == firstItem - 1 || dragTarget == firstItem + 1 || dragTarget == firstItem) {
                                gridView.smoothScrollToPosition(firstItem - 1);
                                break;
                            }

                        }
                        break;

                    case DragEvent.ACTION_DRAG_STARTED:
                        dragStart = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        break;

                    case DragEvent.ACTION_DROP:
                        // Gets the item containing the dragged data
                        dropPositionList = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        ClipData data = event.getClipData();

                        if (data != null && data.getItemCount() > 0 && dropPositionList != -1) {
                            String CIPtext = data.getItemAt(0).getText().toString();
                            String[] aCIPtext = CIPtext.split(":");

                            audioId = aCIPtext[1];

                            trackId = Integer.parseInt(aCIPtext[4]);
                            try {
                                fromPlaylistId = Long.parseLong(aCIPtext[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                fromPlaylistId = null;
                            }

                            playOrder = aCIPtext[3];

                            // delete track from old position
                            playlistEditor.removeTrackFromPlaylist(getActivity(), fromPlaylistId, trackId);
                            // renumber old playlist

                            playlistEditor.renumberPlaylistTracks(getActivity(), fromPlaylistId);

                            adapter.notifyDataSetChanged();
                            adapter.resetChecked(adapter.getCount());

                            // move track to new playlist position
                            playlistEditor.shiftTracksInPlaylist(getActivity(), fromPlaylistId, audioId, dropPositionList);
                            adapter.notifyDataSetChanged();
                            adapter.resetChecked(adapter.getCount());
                        } else {
                            result = false;
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:


                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    default:
                        break;
                }

            }

            return result;

        }
    }

    /**
     * A long click listener to be invoked when a track is long pressed.
     */
    private final class TrackLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean started;
            // startDrag needs API level 11, so older devices return false, which lets the view
            // show its context menu for the long press instead.
            if (Build.VERSION.SDK_INT > 10) {

                Cursor recent = (Cursor) adapter.getItem(position);
                int dragAudioId = recent.getInt(recent.getColumnIndex("audio_id"));
                int dragTTrackId = recent.getInt(recent.getColumnIndex("_id"));
                String dragPlayOrder = recent.getString(recent.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.PLAY_ORDER));

                // Payload read by the drag listener on drop, for example "3:812:5:4:97" for
                // position 3, audio id 812, playlist 5, play order 4 and member row 97.
                String dragData = position + ":" + dragAudioId + ":" + String.valueOf(playlistId) + ":" + dragPlayOrder + ":" + dragTTrackId;

                ClipData.Item itemData = new ClipData.Item(dragData);

                ClipData clipData = new ClipData(dragData, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_PLAIN}, itemData);
                // A second item holds the position alone; the drop handler reads only the first
                // item.
                clipData.addItem(new ClipData.Item(String.valueOf(position)));
                // A new listener on each view for every drag, so dragStart and dragTarget begin at
                // -1.
                listView.setOnDragListener(new TrackDragListener());
                gridView.setOnDragListener(new TrackDragListener());
                // The pressed row view is passed as local state and is also used for the drag
                // shadow.
                view.startDrag(clipData, new View.DragShadowBuilder(view), view, 0);
                started = true;
            } else {
                started = false;
            }

            return started;
        }
    }

    // =====================================================================================
    // Reorder the checked tracks as a background task
    //======================================================================================

    private class PlaylistMoveTask extends AsyncTask<Long, Void, Void> {

        /**
         * Filled once per task instance in onPreExecute; a new task is made for each move, so the
         * list never holds ids from an earlier run.
         */
        private ArrayList<String> listAudio = new ArrayList<>();
        private ArrayList<Boolean> lstChecked;
        private ContentResolver resolver;

        @Override
        protected void onPreExecute() {
            // Take the audio ids and checked flags on the main thread for the worker to use.
            lstChecked = new ArrayList<>(adapter.getCheckedStates());
            // Copying the flags and reading the ids here, on the main thread, means the worker
            // never touches the adapter or its cursor.
            Cursor c = adapter.getCursor();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                listAudio.add(c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                c.moveToNext();
            }
            resolver = getActivity().getContentResolver();

            // Send a callback to the activity if it is hooked up to notify
            // it that the move process has started.
            if (moveCallbacks != null) {
                moveCallbacks.onMoveStarted();
            }

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Long... params) {
            // This runs on a worker thread, so the rows taken in onPreExecute are written through
            // the ContentResolver off the main thread.
            return moveTracksInBackground(params);
        }

        protected Void moveTracksInBackground(Long... pId) {

            // This parameter hides the field of the same name; it is the value passed to execute.
            Long playlistId = pId[0];

            writeTrackOrder(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), resolver, listAudio, lstChecked);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once the rewrite has finished.
            onMoveResult(result);
        }

        protected void onMoveResult(Void result) {

            // Send a callback to the activity if it is hooked up to notify
            // it that the move process has ended.
            if (moveCallbacks != null) {
                // After the activity is told, the flags and the master box are cleared.
                moveCallbacks.onMoveFinished();
            }

            adapter.notifyDataSetChanged();
            adapter.resetChecked(adapter.getCount());
            mainCheckBox.setChecked(false);
        }
    }

}
