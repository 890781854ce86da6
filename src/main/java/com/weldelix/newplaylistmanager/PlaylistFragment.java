/*
 * Lists the device's MediaStore playlists through a CursorLoader. The user can tick rows or use a
 * per-row context menu to merge, shuffle, de-duplicate, sort, export, rename, delete or play
 * playlists, or build a random playlist from the floating button. Long edits run in AsyncTask
 * subclasses that report their start and finish to the host activity through
 * PlaylistActionListener. Shared fields carry state between dialogs, callbacks and tasks:
 * selectedName and selectedId name the current playlist, targetPlaylistId names the merge target,
 * and trackIds with trackTitles hold a sort's parallel lists. Sorting runs in a fixed order:
 * showSortDialog, then onActivityResult with request code 400, then ReorderTask.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.lucasr.smoothie.AsyncListView;

/**
 * Many store calls go by playlist name, not id. The name in selectedName must therefore match the
 * id in selectedId for the context-menu and sort paths to act on the same playlist.
 */
public class PlaylistFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private final MediaStoreHelper trackMetadata = new MediaStoreHelper();
    private final TrackQueries albumQuery = new TrackQueries();
    private final PlaylistFileManager playlistStore = new PlaylistFileManager();
    private final int permissionRequestCode;
    /**
     * Used in parallel with trackTitles during a sort. loadTrackIds fills this list with audio
     * ids, and ReorderTask appends one sort key per id to trackTitles. sortTitlesWithIds swaps
     * entries of both lists together, so index i still pairs an id with its key.
     */
    ArrayList<String> trackIds = new ArrayList<String>();
    ArrayList<String> trackTitles = new ArrayList<String>();
    private PowerampDataManager powerampChecker = new PowerampDataManager();
    private PlaylistActionListener actionListener;
    private AsyncListView listView;
    private PlaylistAdapter adapter;
    private FloatingActionButton fab;
    private RandomPlaylistTask randomTask;
    private MergeTask mergeTask;
    private DedupeTask dedupeTask;
    private ShuffleTask shuffleTask;
    private ReorderTask reorderTask;
    private View rootView;
    private String selectedName;
    private ArrayList<String> m3uFiles = new ArrayList<String>();
    private Boolean visible;
    /**
     * Set by the new-playlist dialog just before MergeTask starts. mergePlaylists reads it on the
     * background thread as the playlist every source track is appended to.
     */
    private long targetPlaylistId;
    private ArrayList<Boolean> flags = new ArrayList<Boolean>();
    private String previousName;
    private int previousIndex = 0;
    private int selectedPosition;
    private FirebaseAnalytics analytics;

    private PlaylistAdapter.ContextListener contextListener;
    private long selectedId;

    /**
     * The visible flag starts as true, so refreshList works until setUserVisibleHint reports the
     * page as hidden.
     */
    public PlaylistFragment() {
        this.permissionRequestCode = 123;
        this.visible = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PlaylistActionListener; any other activity makes this
        // cast throw ClassCastException during attach. onDetach and onDestroy clear the reference,
        // which is why every task callback checks it for null.
        this.actionListener = (PlaylistActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "PlaylistFragment", null);
        Bundle bundle = new Bundle();
        bundle.putString("PlaylistFragment", "PlaylistFragment");
        analytics.logEvent("PlaylistFragment", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.playlist_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView is set in onCreateView, which runs before this method, so the list lookup here
        // and in applyBackground reads from the inflated layout.
        this.listView = (AsyncListView) this.rootView.findViewById(R.id.grid);
        applyBackground();
        setHasOptionsMenu(true);
        // The fast-scroll thumb is toggled only on KitKat and later; older devices keep the list's
        // default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView lastView;
                private Handler handler = new Handler();
                private Runnable hideScrollbar = new Runnable() {

                    @Override
                    public void run() {
                        lastView.setFastScrollAlwaysVisible(false);
                        lastView = null;
                    }

                };

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // State 0 is SCROLL_STATE_IDLE. Any other state shows the fast-scroll thumb
                    // and cancels a pending hide. Once scrolling stops, the view is remembered and
                    // the thumb is hidden 2000 ms later, so a new scroll within those two seconds
                    // keeps it on screen.
                    if (scrollState != 0) {
                        view.setFastScrollAlwaysVisible(true);
                        this.handler.removeCallbacks(this.hideScrollbar);
                    } else {
                        this.lastView = view;
                        this.handler.postDelayed(this.hideScrollbar, 2000);
                    }
                }
            });

        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The adapter calls this with a row position. It records that row's name, id and position
        // and opens the list's context menu, whose header and actions then read these fields.
        this.contextListener = new PlaylistAdapter.ContextListener() {
            @Override
            public void onItemMenuClick(int position) {

                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null && cursor.moveToFirst()) {
                    // moveToFirst only confirms that the cursor has rows; the name and id are read
                    // after moving to the requested position.
                    cursor.moveToPosition(position);
                    selectedName = cursor.getString(cursor.getColumnIndex("name"));
                    selectedId = cursor.getLong(cursor.getColumnIndex("_id"));
                    selectedPosition = position;
                    listView.showContextMenu();

                }
            }
        };
        // The adapter starts without data; loader 0, started next, supplies its cursor in
        // onLoadFinished.
        this.adapter = new PlaylistAdapter(getActivity(), this.contextListener);
        this.adapter.areAllItemsEnabled();
        getLoaderManager().initLoader(0, null, this);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView,
                                                   View view, int arg2, long arg3) {
                        // A long press ticks or unticks the row instead of opening the context
                        // menu, because returning true consumes the event. The context menu opens
                        // only through onItemMenuClick.
                        adapter.setSelectedPosition(arg2);
                        adapter.toggleChecked(arg2);
                        return true;
                    }
                });
        this.fab = (FloatingActionButton) this.rootView.findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null name preference falls back to the new_playlist_name_qtemplate string. The
                // dialog then passes the name through makeUniquePlaylistName before showing it.
                String newPlaylistName = preferences
                        .getQPlaylistName(getActivity());
                if (newPlaylistName == null)
                    newPlaylistName = getString(R.string.new_playlist_name_qtemplate);
                showRandomPlaylistDialog(newPlaylistName);
            }
        });
        registerForContextMenu(this.listView);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

        // The adapter item is its cursor moved to this row, so the name read is that of the tapped
        // playlist.
        Cursor cursor = (Cursor) adapter.getItem(arg2);
        this.selectedName = cursor.getString(cursor.getColumnIndex("name"));
        this.selectedPosition = arg2;
        // The neighbour is the row above the tapped one, or row 1 when the first row is tapped.
        // With three playlists, tapping row 0 gives 1 and tapping row 2 also gives 1. With a
        // single playlist the neighbour is the playlist itself.
        this.previousIndex = arg2 - 1;
        if (cursor.getCount() > 1) {
            if (this.previousIndex < 0) {
                this.previousIndex = 1;
            }
            cursor = (Cursor) this.adapter.getItem(this.previousIndex);

            this.previousName = cursor.getString(cursor.getColumnIndex("name"));
        } else
            this.previousName = this.selectedName;
        // The host opens the playlist by name; setUserVisibleHint passes null instead to clear it.
        this.actionListener.openPlaylist(this.selectedName);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first removes any items already in the menu, so only the items from
        // playlistmenu and any added later remain.
        menu.clear();
        inflater.inflate(R.menu.playlistmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu actions run only while the user-visible hint is true. setUserVisibleHint clears it
        // when the page is swapped away, so a hidden instance skips every case and only passes the
        // item to super.
        if (getUserVisibleHint()) {
            int ii = 0;
            ArrayList<Long> playlistIds;
            switch (item.getItemId()) {

                case android.R.id.home:
                    getActivity().finish();
                    break;

                case R.id.help: // MenuItem selected, trigger user help
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.createplaylist_url)));
                    startActivity(intent);
                    break;
                case R.id.list_albums:
                    startActivity(new Intent(getActivity(),
                            showallMusicActivity.class));
                    break;
                case R.id.android_merge_playlists:
                    // The merge itself runs only after the user confirms a target name in the
                    // dialog. setSelectedPosition(-1) is called straight away, before OK is
                    // pressed; the ticked ids are read later, inside the dialog's OK handler.
                    if (hasSelection()) {
                        showNewPlaylistDialog(this.preferences
                                .getManualPlaylistName(getActivity()));
                        adapter.setSelectedPosition(-1);
                        return true;
                    } else
                        showSnackbar(getString(R.string.nothing_ticked));
                    break;

                case R.id.android_shuffle:
                    if (!hasSelection())
                        showSnackbar(getString(R.string.nothing_ticked));

                    else {
                        // The do-while reads index 0 before checking the size, so it relies on
                        // hasSelection having found at least one tick. Each ShuffleTask gets one
                        // playlist id. AsyncTask.execute runs tasks one at a time on a shared
                        // background thread, so several playlists are shuffled in turn.
                        playlistIds = getSelectedIds();
                        int pls = playlistIds.size();
                        do {
                            long playlistId = playlistIds.get(ii);

                            try {
                                shuffleTask = new ShuffleTask();
                                shuffleTask.execute(playlistId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ii++;
                        } while (ii < pls);
                        // Ticks are reset as soon as the tasks are queued, not when they finish;
                        // each task resets them again in its own finish step.
                        this.adapter.initChecked(this.adapter.getCount());
                        this.adapter.notifyDataSetChanged();
                        adapter.setSelectedPosition(-1);
                    }
                    break;
                case R.id.android_dedupe:
                    if (!hasSelection())
                        showSnackbar(getString(R.string.nothing_ticked));

                    else {
                        // Follows the same pattern as shuffle: one DedupeTask is queued per ticked
                        // playlist, and each calls removeDuplicates in the background.
                        playlistIds = getSelectedIds();
                        int pls = playlistIds.size();
                        do {
                            long playlistId = playlistIds.get(ii);

                            try {
                                dedupeTask = new DedupeTask();
                                dedupeTask.execute(playlistId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ii++;
                        } while (ii < pls);
                        this.adapter.initChecked(this.adapter.getCount());
                        this.adapter.notifyDataSetChanged();
                        adapter.setSelectedPosition(-1);
                    }
                    break;
                case R.id.android_export_selected:

                    if (!hasSelection())
                        showSnackbar(getString(R.string.nothing_ticked));
                    else {
                        playlistIds = getSelectedIds();
                        int pls = playlistIds.size();
                        do {
                            long playlistId = playlistIds.get(ii);
                            try {
                                // Export runs on the UI thread, one playlist at a time. A non-null
                                // path is shown in a snackbar, an exception shows its message
                                // instead, and the loop then continues with the next id.
                                String playlistPath = this.playlistStore.exportM3u(getActivity(),
                                        playlistId, getString(R.string.android));
                                if (playlistPath != null)
                                    showSnackbar(playlistPath);
                            } catch (Exception e) {
                                showSnackbar(e.getMessage());
                                e.printStackTrace();
                            }
                            ii++;
                        } while (ii < pls);
                        this.adapter.initChecked(this.adapter.getCount());
                        this.adapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.android_delete_selected_playlists:
                    if (!this.hasSelection())
                        showSnackbar(getString(R.string.nothing_ticked));
                    else {
                        playlistIds = getSelectedIds();
                        int pls = playlistIds.size();
                        do {
                            // Each id is turned back into a name because deletion works by name.
                            String playlistName = this.playlistStore.getPlaylistName(getActivity(), playlistIds.get(ii));
                            this.playlistStore.deletePlaylistByName(getActivity(), playlistName);
                            ii++;
                        } while (ii < pls);
                        this.adapter.initChecked(this.adapter.getCount());
                        this.adapter.notifyDataSetChanged();
                        adapter.setSelectedPosition(-1);
                    }
                    break;

                case R.id.android_delete_playlists:
                    // The dialog returns at once, so the ticks are reset before the user confirms
                    // or cancels. The deletion itself happens in the dialog's OK handler.
                    showRemoveAllDialog(getActivity());
                    this.adapter.initChecked(this.adapter.getCount());
                    this.adapter.notifyDataSetChanged();
                    adapter.setSelectedPosition(-1);
                    break;

                case R.id.action_settings:
                    // Shows the screen width and height in dp, as computed by ScreenSize, in a
                    // plain alert.
                    ScreenSize screen = new ScreenSize(getActivity());
                    String message = "Width: " + screen.getWidthDp() + ", Height: " + screen.getHeightDp();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setTitle("Dimensions");
                    dialog.create().show();
                    break;

                case R.id.select_all_playlists:
                    // Acts as a toggle: if any row is ticked, all rows are unticked; otherwise all
                    // rows are ticked.
                    if (this.adapter.getCheckedStates().contains(true)) {
                        this.adapter.setAllChecked(false);
                        this.adapter.notifyDataSetChanged();
                        break;
                    }
                    this.adapter.setAllChecked(true);
                    this.adapter.notifyDataSetChanged();
                    break;

                case R.id.sort_playlist:
                    if (!hasSelection())
                        showSnackbar(getString(R.string.nothing_ticked));
                    else {

                        // Sorting works on exactly one playlist. The first ticked id becomes
                        // selectedId, and resolvePlaylistName puts its name in selectedName.
                        // onActivityResult and ReorderTask read those fields, so they act on the
                        // ticked playlist rather than the last one opened from a context menu.
                        playlistIds = getSelectedIds();
                        int pls = playlistIds.size();
                        long playlistId = playlistIds.get(0);
                        selectedId = playlistId;
                        resolvePlaylistName(playlistId);
                        // With two or more ticks, the onlyone message is shown and the ticks are
                        // reset; the selectedId and selectedName set above stay in place.
                        if (pls == 1)
                            showSortDialog();

                        else {
                            showSnackbar(getString(R.string.onlyone));
                            this.adapter.initChecked(this.adapter.getCount());
                            this.adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case R.id.test:
                    ArrayList<Long> selectedIds = getSelectedIds();
                    Cursor cursor = adapter.getCursor();
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int position = cursor.getPosition();
                            cursor.moveToNext();
                        }
                    }
                    break;

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        // selectedName was stored by onItemMenuClick just before showContextMenu, so the header
        // shows that row's name.
        menu.setHeaderTitle(this.selectedName);

        getActivity().getMenuInflater().inflate(R.menu.playlist_context_menu, menu);
        // The ExportPowerampPlaylist item is removed when isPowerampInstalled returns false, so
        // that choice appears only when the check passes.
        if (!this.powerampChecker.isPowerampInstalled(getActivity()))
            menu.removeItem(R.id.ExportPowerampPlaylist);


        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {

            // Without a stored name there is nothing to act on, so the item is reported as not
            // handled.
            if (this.selectedName == null)


                return false;
            int menuItem = item.getItemId();
            // The id is looked up from the name stored by onItemMenuClick, not from the row
            // position.
            long playlistId = this.playlistStore
                    .getPlaylistIdByName(getActivity(), this.selectedName);
            switch (menuItem) {
                case R.id.SelectPlaylist:
                    // Toggles the tick of the row the menu was opened for, the same as a long
                    // press does.
                    this.adapter.setSelectedPosition(this.selectedPosition);
                    this.adapter.toggleChecked(this.selectedPosition);
                    this.adapter.notifyDataSetChanged();
                    break;
                // Context-menu actions run on the single playlist whose id was looked up above.
                // The options-menu versions instead loop over the ticked ids.
                case R.id.Shuffle_Playlist:
                    try {
                        shuffleTask = new ShuffleTask();
                        shuffleTask.execute(playlistId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.Dedupe_playlist:
                    try {
                        dedupeTask = new DedupeTask();
                        dedupeTask.execute(playlistId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.Sort_criteria:
                    // The sort target is selectedId, which onItemMenuClick set for this row;
                    // ReorderTask takes the name from selectedName.
                    showSortDialog();
                    break;

                case R.id.RenamePlaylist:
                    // showRenameDialog returns before the user answers, so this refresh runs
                    // before any rename. The dialog's OK handler refreshes again after renaming.
                    showRenameDialog(this.selectedName);
                    refreshList();
                    break;

                case R.id.PlayPlaylist:
                    playPlaylist(this.selectedName);
                    break;

                case R.id.ExportPowerampPlaylist:
                    // This item only shows the attention and development strings in a message box.
                    String title = getString(R.string.attention);
                    String message = getString(R.string.development);
                    showMessage(title, message);
                    break;

                case R.id.ExportPlaylist:
                    try {
                        String playlistPath = this.playlistStore.exportM3u(getActivity(),
                                playlistId, getString(R.string.android));
                        if (playlistPath != null) {
                            showSnackbar(playlistPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showSnackbar(e.getMessage());
                    }
                    break;
                case R.id.Playlist2folder:
                    Bundle bundle = new Bundle();
                    bundle.putLong("PlaylistId", playlistId);
                    // Only a positive id is passed to getLocalFoldersActivity, under the
                    // PlaylistId extra; otherwise the invalid string is shown.
                    if (playlistId > 0) {
                        Intent intent = new Intent(getActivity(),
                                getLocalFoldersActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else
                        showSnackbar(getString(R.string.invalid));
                    break;
                case R.id.File_delete:
                    this.playlistStore.deletePlaylistByName(getActivity(), this.selectedName);
                    this.adapter.initChecked(this.adapter.getCount());
                    this.adapter.notifyDataSetChanged();
                    break;
                default:

                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permission[], int[] grantResults) {
        switch (requestCode) {
            case 123:

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permission,
                        grantResults);
                break;
        }
    }


    @Override
    public void onResume() {
        this.fab.show();
        // Registration here is paired with the unregister in onPause. Restarting loader 0
        // requeries the playlists each time the fragment returns to the foreground.
        registerForContextMenu(listView);
        getLoaderManager().restartLoader(0, null, this);
        super.onResume();
    }

    @Override
    public void onDetach() {
        this.actionListener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        unregisterForContextMenu(listView);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.actionListener = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void resolvePlaylistName(long playlistId) {
        // Keeps selectedName in step with an id; the sort option calls this so that the name and
        // id refer to one playlist.
        this.selectedName = this.playlistStore.getPlaylistName(getActivity(), playlistId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Nothing changes until isVisible returns true, which requires the fragment to be added,
        // not hidden, and its view to be attached and shown.
        if (isVisible()) {
            this.visible = true;
            this.fab.show();
            // When the page becomes hidden, the button is hidden and the detail pane is cleared if
            // the layout has a detailContainer. The row highlight is dropped and visible is
            // cleared, which makes refreshList return early until the page is shown again.
            if (!isVisibleToUser) {
                this.fab.hide();
                if (getActivity().findViewById(R.id.detailContainer) != null)
                    this.actionListener.openPlaylist(null);
                if (this.adapter != null)
                    adapter.setSelectedPosition(-1);

                this.visible = false;
            }
        }
    }

    @Override
    public boolean getUserVisibleHint() {

        return super.getUserVisibleHint();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
    }

    public ArrayList<String> listM3uFiles(
            Context context) {
        // The folder comes from the M3U export preference. m3uFiles is cleared and refilled on
        // each call, and the same list object is returned, so a caller that keeps an earlier
        // result sees it change.
        String fileName = preferences.getM3uExportFolder(context);
        m3uFiles.clear();
        File m3uDir;
        // new File throws NullPointerException for a null path, so a missing preference yields the
        // emptied list.
        try {
            m3uDir = new File(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return this.m3uFiles;
        }

        if (m3uDir.exists()) {

            if (m3uDir != null) {
                File list[] = m3uDir.listFiles();
                for (int i = 0; i < list.length; i++) {
                    File f = list[i];
                    // The match is case-sensitive: only names ending in lower-case .m3u are
                    // collected, so a file named LIST.M3U is left out.
                    if (f.getName().endsWith(".m3u"))

                        m3uFiles.add(f.getName());
                }
            }
        }
        return this.m3uFiles;
    }

    /**
     * Returns a random key for the mode: an album id from randomAlbumId in album mode, a track id
     * from getRandomId in track mode, and null when the mode matches neither string.
     */
    String getMediaKey(Cursor cursor, String searchMode) {
        String mediaItem = null;
        if (searchMode.equals(getActivity().getString(R.string.album_mode)))
            mediaItem = this.albumQuery.randomAlbumId(cursor);
        if (searchMode.equals(getActivity().getString(R.string.track_mode)))
            mediaItem = this.trackMetadata.getRandomId(cursor);
        return mediaItem;
    }

    private void showMessage(String title, String message) {

        // The title and message travel as Title and Message arguments. The dialog is shown through
        // the activity's fragment manager under the messageBox tag.
        final Bundle arguments = new Bundle();
        arguments.putString("Title", title);
        arguments.putString("Message", message);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(fm, "messageBox");
    }

    public void showSortDialog() {
        SortOptionsDialog so = new SortOptionsDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        final String FRAG_TAG = "sortby";
        // Any sortby dialog still registered is removed first, in a transaction added to the back
        // stack, so only one dialog is shown. onActivityResult checks request code 400, set here
        // on the target fragment, before starting the reorder.
        Fragment fragment = fm.findFragmentByTag(FRAG_TAG);
        so.setTargetFragment(this, 400);
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null) {
            ft.remove(fragment);
            ft.addToBackStack((String) null);
            ft.commit();
        }
        so.show(fm, FRAG_TAG);
    }

    /**
     * The host activity implements this interface. Tasks call onMoveStarted before work and
     * onMoveFinished after it, and MergeTask calls onWorkCancelled when cancelled. openPlaylist
     * shows a playlist by name or, when given null, clears it.
     */
    public interface PlaylistActionListener {


        void onMoveStarted();

        void onMoveFinished();

        void onWorkCancelled();

        void openPlaylist(String playlistName);

    }

    /**
     * Runs mergePlaylists off the UI thread on the list passed to execute; targetPlaylistId must
     * already be set.
     */
    private class MergeTask extends AsyncTask<ArrayList<Long>, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (actionListener != null) {
                actionListener.onMoveStarted();
            }
        }

        protected Void mergeInBackground(ArrayList<Long>... keys) {
            ArrayList<Long> sourcePlaylists = keys[0];
            mergePlaylists(sourcePlaylists);
            return null;
        }

        /**
         * Runs on the UI thread after the merge, and only while a listener is attached. It resets
         * the ticks and opens the target in the detail pane if the layout has one. It then shows
         * the playlists_merged snackbar.
         */
        protected void finishMerge(Void result) {
            if (actionListener != null) {
                actionListener.onMoveFinished();
                adapter.initChecked(adapter
                        .getCount());
                adapter.notifyDataSetChanged();
                if (getActivity().findViewById(
                        R.id.detailContainer) != null)
                    actionListener.openPlaylist(selectedName);

                showSnackbar(getString(R.string.playlists_merged));
            }
        }

        @Override
        protected void onCancelled() {
            if (actionListener != null)
                actionListener.onWorkCancelled();
        }

        @Override
        protected Void doInBackground(ArrayList<Long>... arg0) {
            return mergeInBackground(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishMerge(result);
        }
    }

    /**
     * Removes repeated tracks from one playlist; execute takes a single playlist id.
     */
    private class DedupeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (actionListener != null)
                actionListener.onMoveStarted();
            super.onPreExecute();
        }

        protected Void dedupeInBackground(Long... keys) {
            long playlistId = keys[0];
            removeDuplicates(getActivity(), playlistId);
            return null;
        }

        protected void finishDedupe(Void result) {
            if (actionListener != null) {
                adapter.initChecked(adapter
                        .getCount());
                adapter.notifyDataSetChanged();
                actionListener.onMoveFinished();
                if (getActivity().findViewById(
                        R.id.detailContainer) != null)
                    actionListener.openPlaylist(selectedName);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Long... arg0) {
            return dedupeInBackground(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishDedupe(result);
        }

    }

    /**
     * Shuffles one playlist; execute takes a single playlist id, and shufflePlaylist gives the
     * playlist a new id by recreating it.
     */
    private class ShuffleTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected void onPreExecute() {
            if (actionListener != null) {
                actionListener.onMoveStarted();
            }
            super.onPreExecute();
        }

        protected Void shuffleInBackground(Long... keys) {
            long playlistId = keys[0];
            shufflePlaylist(playlistId);
            return null;
        }

        protected void finishShuffle(Void result) {
            if (actionListener != null) {
                actionListener.onMoveFinished();
                adapter.notifyDataSetChanged();
                adapter.initChecked(adapter.getCount());
                if (getActivity().findViewById(
                        R.id.detailContainer) != null)
                    actionListener.openPlaylist(selectedName);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Long... arg0) {
            return shuffleInBackground(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishShuffle(result);
        }
    }

    /**
     * Carries the outcome from the background build to the UI thread. error stays null on success;
     * otherwise it holds the message shown in a snackbar.
     */
    public class RandomResult {
        public String playlistName;
        public String warning;
        public String error;
    }

    /**
     * execute takes two strings, in order. The first is the mode, compared with the album_mode and
     * track_mode strings. The second is the name of a playlist that must already exist.
     */
    private class RandomPlaylistTask extends
            AsyncTask<String, Void, RandomResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (actionListener != null) {
                actionListener.onMoveStarted();
            }
        }

        protected RandomResult buildRandomPlaylist(String... args) {
            String mode = args[0];
            String playlistName = args[1];
            Cursor cursor = null;
            RandomResult result = new RandomResult();
            result.playlistName = playlistName;
            result.error = null;
            try {
                int mediaLimit = 0;
                // In album mode the cursor and cap come from queryTracksByDate and getMaxQAlbums;
                // in track mode they come from getAllTracksCursor and getMaxQTracks. Any other
                // mode leaves the cursor null.
                if (mode.equals(getString(R.string.album_mode))) {
                    cursor = albumQuery
                            .queryTracksByDate(getActivity());
                    mediaLimit = preferences
                            .getMaxQAlbums(getActivity());
                } else if (mode.equals(getString(R.string.track_mode))) {
                    cursor = trackMetadata.getAllTracksCursor(getActivity());
                    mediaLimit = preferences
                            .getMaxQTracks(getActivity());
                }
                int mediaTotal = 0;
                // On a null cursor, getCount throws NullPointerException, which is caught here, so
                // an unknown mode is treated like an empty library.
                try {
                    mediaTotal = cursor.getCount();
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // With nothing to pick from, the empty playlist the dialog created is deleted
                // again and the none_found message is returned.
                if (mediaTotal == 0) {
                    result.error = getString(R.string.none_found);
                    playlistStore
                            .deletePlaylistByName(getActivity(), playlistName);
                    return result;
                }
                // The cap is lowered to the number of rows: a cap of 25 with 10 tracks gives 10
                // picks.
                if (mediaTotal < mediaLimit) {
                    mediaLimit = cursor.getCount();
                }

                long playlistId = playlistStore
                        .getPlaylistIdByName(getActivity(), playlistName);
                if (playlistId > 0) {
                    int i = 0;
                    // Each pass picks one random key and adds it after the playlist's current
                    // track count. The do-while runs at least once, so a cap of 0 still makes one
                    // pick; a cap of 10 makes picks for i = 0 through 9.
                    do {
                        int numSongs;
                        String mediaKey = getMediaKey(cursor, mode);
                        numSongs = playlistStore
                                .getTrackCount(getActivity(), playlistId);
                        playlistStore.addTracksFromSelection(getActivity(),
                                mediaKey, playlistId, mode, numSongs);
                        i++;

                    } while (i <= (mediaLimit - 1));
                    cursor.close();
                } else {
                    result.warning = getString(R.string.unknown);
                }
                Bundle bundle = new Bundle();
                bundle.putString("RANDOM_PLAYLIST", "Random_Playlist");
                bundle.putString("MODE", mode);

                // The event records the mode used. It is logged only when the build gets this far
                // without an exception.
                analytics = FirebaseAnalytics.getInstance(getActivity());
                analytics.logEvent("RANDOM_PLAYLIST", bundle);

            } catch (Exception e) {
                e.printStackTrace();
                result.error = e.getMessage();
            } finally {
                // Closes the cursor on every exit path, including the early return above, unless
                // it was already closed after the loop.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return result;
        }

        /**
         * Skipped entirely when the fragment is detached. On success, the new playlist is exported
         * to M3U if the preference is on, the list is refreshed, and the playlist opens in the
         * detail pane when the layout has one. Otherwise the error is shown.
         */
        protected void showRandomResult(RandomResult result) {
            if (actionListener != null) {
                actionListener.onMoveFinished();
                if (result.error == null) {

                    boolean export = preferences
                            .isM3uExportEnabled(getActivity());
                    long playlistId = playlistStore
                            .getPlaylistIdByName(getActivity(),
                                    result.playlistName);
                    if (export)
                        try {
                            String playlistPath = playlistStore.exportM3u(
                                    getActivity(), playlistId,
                                    getString(R.string.android));
                            if (playlistPath != null)
                                showSnackbar(playlistPath);
                        } catch (Exception e) {
                            showSnackbar(e.getMessage());
                            e.printStackTrace();
                        }
                    refreshList();
                    if (getActivity().findViewById(
                            R.id.detailContainer) != null)
                        actionListener.openPlaylist(result.playlistName);
                } else
                    showSnackbar(result.error);
            }
        }

        @Override
        protected RandomResult doInBackground(String... arg0) {
            return buildRandomPlaylist(arg0);
        }

        @Override
        protected void onPostExecute(RandomResult result) {
            showRandomResult(result);
        }

    }

    /**
     * Rebuilds one playlist in sorted order; execute takes the playlist id and the sort key from
     * the sort dialog.
     */
    private class ReorderTask extends AsyncTask<Long, Void, Void> {
        private String playlistName;

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the background work starts.
            playlistName = selectedName;

            if (actionListener != null) {
                actionListener.onMoveStarted();
            }
            super.onPreExecute();
        }

        protected Void reorderInBackground(Long... keys) {
            // keys[0] carries the playlist id and keys[1] the sort key from the dialog. The playlist
            // name is taken in onPreExecute.
            int sortById = keys[1].intValue();
            Cursor cursor = playlistStore
                    .queryPlaylistTracks(getActivity(), keys[0]);
            // loadTrackIds clears trackIds and refills it in the playlist's current order.
            // trackTitles was replaced with an empty list in onActivityResult, so the loop below
            // makes both lists the same length.
            loadTrackIds(cursor);
            cursor.close();
            // Each case asks trackMetadata for one property per track id and uses an empty string
            // when the result is null, so every id gets a key. Case 0 uses getTrackTitle, 1
            // getDisplayName, 2 getTrackNumber, 3 getArtistName, 4 getAlbumName, 5 getFilePath, 6
            // getDuration, 7 getSize and 8 getMimeType. Any other key adds nothing, and
            // sortTitlesWithIds then finds unequal lengths unless the playlist is empty.
            switch (sortById) {
                case 0:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String title = trackMetadata
                                .getTrackTitle(getActivity(), trackId);

                        trackTitles.add(title != null ? title : "");
                    }
                    break;
                case 1:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String displayName = trackMetadata.getDisplayName(
                                getActivity(), trackId);

                        trackTitles.add(displayName != null ? displayName : "");
                    }
                    break;
                case 2:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String track = trackMetadata
                                .getTrackNumber(getActivity(), trackId);

                        trackTitles.add(track != null ? track : "");
                    }
                    break;
                case 3:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String artist = trackMetadata
                                .getArtistName(getActivity(), trackId);

                        trackTitles.add(artist != null ? artist : "");
                    }
                    break;
                case 4:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String album = trackMetadata
                                .getAlbumName(getActivity(), trackId);

                        trackTitles.add(album != null ? album : "");
                    }
                    break;
                case 5:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String data = trackMetadata
                                .getFilePath(getActivity(), trackId);

                        trackTitles.add(data != null ? data : "");
                    }
                    break;
                case 6:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String duration = trackMetadata.getDuration(
                                getActivity(), trackId);

                        trackTitles.add(duration != null ? duration : "");
                    }
                    break;
                case 7:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String filesize = trackMetadata
                                .getSize(getActivity(), trackId);

                        trackTitles.add(filesize != null ? filesize : "");

                    }
                    break;
                case 8:
                    for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                        String trackId = trackIds.get(ii);
                        String mimetype = trackMetadata
                                .getMimeType(getActivity(), trackId);

                        trackTitles.add(mimetype != null ? mimetype : "");

                    }
                    break;
            }
            // After sorting, index i of trackIds holds the id whose key is i-th in order.
            sortTitlesWithIds(trackTitles);
            // The playlist is rebuilt rather than edited. It is deleted by name, created again
            // under the same name, then filled in sorted order, so it ends with a new id.
            playlistStore.deletePlaylistByName(
                    getActivity(), playlistName);
            playlistStore.createPlaylist(
                    getActivity(), playlistName);
            // Each track gets position ii, with 0 for the first sorted id. The new id is looked up
            // by name on every pass.
            for (int ii = 0; ii <= trackIds.size() - 1; ii++) {
                long playlistId = playlistStore.getPlaylistIdByName(
                        getActivity(), playlistName);
                playlistStore.addTrackToPlaylist(
                        getActivity(), trackIds.get(ii),
                        playlistId, ii);
            }
            return null;
        }

        protected void finishReorder(Void result) {
            if (actionListener != null) {
                actionListener.onMoveFinished();


                adapter.notifyDataSetChanged();
                adapter.initChecked(adapter.getCount());

                if (getActivity().findViewById(
                        R.id.detailContainer) != null)
                    actionListener.openPlaylist(selectedName);

            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Long... arg0) {
            return reorderInBackground(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishReorder(result);
        }
    }


    // Removes later occurrences of each audio id and renumbers the playlist if anything was removed
    public void removeDuplicates(
            Context context, long playlistId) {

        // The rows are read once into audioIds so that lastIndexOf can find a later copy of each
        // id. The cursor is not requeried, so audioIds, with removed entries set to null, is what
        // marks a copy as already removed.
        Cursor cursor = playlistStore.queryPlaylistTracks(context, playlistId);
        String audioId;

        ArrayList<String> audioIds = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            audioId = cursor.getString(cursor.getColumnIndex("audio_id"));
            audioIds.add(audioId);
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        boolean dirty = false;
        int i = 0;
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("audio_id"));

            Log.i("PlaylistFragment", id);
            // If the last occurrence lies after the current row, that later row is removed by its
            // member _id and the current row is read again, since another copy may remain. Example
            // with ids A, B, A, C: at row 0 the last A is row 2, so row 2 is removed, its entry
            // becomes null, and row 0 is re-read. The last A is now row 0, so i advances. B
            // advances i, row 2 still reads A from the cursor but finds its last copy at row 0 and
            // advances i, and so does C.
            int pos = audioIds.lastIndexOf(id);
            if (pos > i) {
                dirty = true;
                cursor.moveToPosition(pos);
                int playlistAudioId = cursor.getInt(cursor.getColumnIndex("_id"));

                playlistStore.removeTrackFromPlaylist(
                        context, playlistId, playlistAudioId);
                audioIds.set(pos, null);
                // Moving to i - 1 makes the moveToNext below land on row i again; at i = 0 this is
                // position -1, before the first row.
                cursor.moveToPosition(i - 1);
            } else
                i++;
            cursor.moveToNext();
        }

        if (dirty)
            playlistStore.renumberPlaylistTracks(context, playlistId);
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showNewPlaylistDialog(String playlistName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.new_playlist));
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.new_playlist_name));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        // The field is prefilled with makeUniquePlaylistName's result for the preference name, and
        // the user may edit it.
        playlistName = playlistStore.makeUniquePlaylistName(getActivity(), playlistName);
        editText.setText(playlistName);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                String newName = editText.getText().toString();
                if (newName != null) {
                    // The playlist is created only when findPlaylistId returns "0"; any other
                    // result shows playlist_exists and nothing is merged.
                    if (playlistStore.findPlaylistId(getActivity(), newName).equals("0")) {

                        playlistStore.createPlaylist(getActivity(), newName);
                        // Order matters here: selectedName and targetPlaylistId must be set before
                        // MergeTask starts. mergePlaylists reads targetPlaylistId on the
                        // background thread, and the finish step opens selectedName.
                        preferences.setManualPlaylistKey(newName, getActivity());
                        selectedName = newName;
                        targetPlaylistId = playlistStore.getPlaylistIdByName(
                                getActivity(), selectedName);
                        // Ticked ids are read when OK is pressed, not when the dialog opened; they
                        // are the source playlists.
                        ArrayList<Long> sourcePlaylists = getSelectedIds();
                        mergeTask = new MergeTask();
                        mergeTask.execute(sourcePlaylists);


                    } else
                        showMessage(getString(R.string.attention),
                                getString(R.string.playlist_exists));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showRemoveAllDialog(final Context context) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.playlists_remove_all));
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.playlists_remove));
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nameColumn;
                // Every name returned by queryPlaylists is deleted. An empty or null result
                // deletes nothing, and the dialog still closes.
                Cursor cursor = playlistStore.queryPlaylists(context);
                if (cursor != null && cursor.getCount() > 0) {
                    nameColumn = cursor.getColumnIndex("name");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String nameBlock = cursor.getString(nameColumn);
                        playlistStore.deletePlaylistByName(context, nameBlock);
                        cursor.moveToNext();
                    }
                }
                if (cursor != null)
                    cursor.close();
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

    void showRenameDialog(String playlistName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.rename_title));
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.rename_message));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        // The field is prefilled with makeUniquePlaylistName's result for the current name.
        playlistName = playlistStore.makeUniquePlaylistName(getActivity(), playlistName);
        editText.setText(playlistName);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns a name of only spaces into an empty string. The length check then
                // skips the rename, and the dialog still closes.
                String newName = editText.getText().toString().trim();
                if (playlistStore.findPlaylistId(getActivity(), newName) == "0") {
                    if (newName.length() > 0) {
                        // The playlist renamed is the one named in selectedName, whose id is
                        // looked up again by that name.
                        long playlistId = playlistStore
                                .getPlaylistIdByName(getActivity(),
                                        selectedName);
                        playlistStore.renamePlaylist(getActivity(),
                                newName, playlistId);
                        refreshList();

                    }
                } else
                    showMessage(getString(R.string.warning),
                            getString(R.string.duplicate));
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
     * A null or empty cursor leaves trackIds empty. The cursor is left after its last row and is
     * not closed here; the caller closes it.
     */
    public void loadTrackIds(Cursor cursor) {

        this.trackIds.clear();
        int ii = 0;
        if (cursor == null) return;
        if (!cursor.moveToFirst()) return;
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String trackId = cursor.getString(cursor.getColumnIndex("audio_id"));
            this.trackIds.add(trackId);

            ii++;
            cursor.moveToNext();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ReorderTask appends to trackTitles, so a fresh list is needed here. Without it, keys
        // from an earlier sort would remain and the length check would fail.
        this.trackTitles = new ArrayList<String>();
        // data and its extras must be non-null. A missing sortby key reads as 0, the title sort.
        Bundle tmpTag = data.getExtras();
        int sortBy = tmpTag.getInt("sortby");
        switch (requestCode) {
            case 400:
                try {
                    reorderTask = new ReorderTask();
                    // selectedId was set by onItemMenuClick or by the sort option. The key is
                    // widened to long so that both arguments fit AsyncTask<Long, ...>.
                    reorderTask.execute(this.selectedId, (long) sortBy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }


    /**
     * Exchange sort over the two parallel lists. For each i, every later j whose key orders before
     * key i is swapped into place, and the same swap is made in trackIds.
     */
    public void sortTitlesWithIds(
            ArrayList<String> titleArray) {
        // Sorting happens only when every id has a key. Otherwise a message with the email string
        // is shown and both lists keep their order.
        if (this.trackIds.size() == titleArray.size()) {
            for (int i = 0; i < titleArray.size(); i++) {
                for (int j = i + 1; j < titleArray.size(); j++) {
                    // Two whole numbers compare by value, so "20" comes before "100"; other keys
                    // compare as text ignoring case. The double loop costs time quadratic in the
                    // number of tracks.
                    String a = titleArray.get(j), b = titleArray.get(i);
                    // \d{1,18} accepts only ASCII digits, at most 18 of them, so Long.parseLong
                    // cannot overflow. A signed number, a 19-digit value or one with a decimal
                    // point compares as text.
                    if ((a.matches("\\d{1,18}") && b.matches("\\d{1,18}")
                            ? Long.compare(Long.parseLong(a), Long.parseLong(b))
                            : a.compareToIgnoreCase(b)) < 0) {
                        // Worked example with keys 100, 20 and a. At i = 0, 20 is below 100 by
                        // value, so they swap with their ids, giving 20, 100, a. The key a
                        // compares after both digit strings as text, so the order ends 20, 100, a.
                        String temp = titleArray.get(i);
                        String id = trackIds.get(i);
                        titleArray.set(i, titleArray.get(j));
                        trackIds.set(i, trackIds.get(j));
                        titleArray.set(j, temp);
                        trackIds.set(j, id);
                    }

                }
            }
        } else
            showMessage(getString(R.string.attention),
                    "Arrays Unequal, please contact\n\r"
                            + getString(R.string.email));
    }

    /**
     * Sets either a drawable named shadow_left, looked up by name at run time, or a colour from
     * preferences on the mainlayout view, when that view exists.
     */
    void applyBackground() {
        RelativeLayout layout = (RelativeLayout) this.rootView.findViewById(R.id.mainlayout);
        if (!preferences.isBackgroundNewSelected(getActivity())) {
            int id = getActivity().getResources().getIdentifier(
                    "shadow_left", "drawable", getActivity().getPackageName());
            if (layout != null)
                layout.setBackgroundResource(id);
        } else {

            String background = preferences
                    .getNewBackgroundSelected(getActivity());

            // The colour preference is parsed as a long and cast to int, which keeps the low 32
            // bits as an ARGB value: 4278190080 becomes -16777216, opaque black. A value that does
            // not parse leaves 0, which as a colour is fully transparent.
            long colorId = 0;
            try {
                colorId = Long.parseLong(background);
            } catch (NumberFormatException e1) {

                e1.printStackTrace();
            }
            int color = (int) colorId;
            if (layout != null)
                layout.setBackgroundColor(color);
        }
    }

    public void showRandomPlaylistDialog(String playlistName) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.generate_new_playlist));
        TextView commentText = (TextView) dialog.findViewById(R.id.commentText);
        commentText.setText(getString(R.string.new_playlist_name));
        final EditText editText = (EditText) dialog.findViewById(R.id.editText);
        playlistName = this.playlistStore
                .makeUniquePlaylistName(getActivity(), playlistName);
        editText.setText(playlistName);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = editText.getText().toString();
                dialog.dismiss();
                // An empty name closes the dialog without doing anything; a name already in use
                // shows playlist_exists.
                if (newName.length() != 0) {
                    if (playlistStore.findPlaylistId(getActivity(), newName).equals("0")) {
                        // The playlist is created before the task starts, because
                        // buildRandomPlaylist looks its id up by name and deletes it again if no
                        // media is found.
                        playlistStore.createPlaylist(getActivity(), newName);
                        String mMode = preferences.getSelectedRandomOption(getActivity());


                        randomTask = new RandomPlaylistTask();

                        // Arguments go in the order buildRandomPlaylist reads them: mode first,
                        // name second.
                        randomTask.execute(mMode, newName);

                    } else {
                        showMessage(getString(R.string.attention),
                                getString(R.string.playlist_exists));
                    }
                }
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
     * Walks the adapter's cursor in the loader's name-ascending order and collects the _id of each
     * row whose checked flag, at the same position, is true. The checked list needs an entry for
     * every row, which initChecked is given the count for in onLoadFinished. The shared cursor is
     * left after its last row.
     */
    public ArrayList<Long> getSelectedIds() {

        Cursor c = this.adapter.getCursor();
        ArrayList<Boolean> flags = this.adapter.getCheckedStates();
        ArrayList<Long> sourceIds = new ArrayList<Long>();
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int pos = c.getPosition();
                if ((flags.get(pos))) {
                    long id = c.getLong(c
                            .getColumnIndex("_id"));
                    sourceIds.add(id);
                }
                c.moveToNext();
            }
        }
        return sourceIds;
    }

    /**
     * Returns false when the adapter does not exist yet; otherwise returns true if any row is
     * ticked.
     */
    public boolean hasSelection() {

        if (this.adapter != null) {

            ArrayList<Boolean> flags = this.adapter.getCheckedStates();
            return flags.contains(true);
        }
        return false;
    }

    void playPlaylist(String arg) {

        // Asks another app to play the playlist by name, through a play-from-search intent focused
        // on playlists.
        Intent playlistIntent = new Intent(
                MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        playlistIntent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
                MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
        playlistIntent.putExtra(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE,
                MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
        playlistIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, "playlist");
        playlistIntent.putExtra(SearchManager.QUERY, arg);
        // resolveActivity returns null when no installed app handles the intent. In that case a
        // message is shown instead of calling startActivity, which would throw
        // ActivityNotFoundException.
        if (playlistIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(playlistIntent);
        } else {
            String title = getString(R.string.attention);
            String message = getString(R.string.unhandled_action);
            showMessage(title, message);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursor = null;
        switch (id) {
            case 0:
                // Loader 0 queries playlists on external storage for _id and name, sorted by name
                // ascending; any other id returns null.
                Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{"_id", "name"};
                // Rows whose name ends in .m3u or matches the LIKE pattern smb_% are left out of
                // the list.
                String selection = "name NOT LIKE '%.m3u' AND name NOT LIKE 'smb_%'";
                String[] selectionArgs = null;
                String sortOrder = "name" + " ASC";
                cursor = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.adapter.changeCursor(cursor);
        this.adapter.notifyDataSetChanged();
        // initChecked is given the row count after the swap, so the count is that of the new
        // cursor.
        this.adapter.initChecked(this.adapter.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader resets, its cursor is about to be closed, so the adapter is given null
        // and stops reading from it.
        this.adapter.changeCursor(null);
        this.adapter.notifyDataSetChanged();
    }

    public void refreshList() {
        // Does nothing while the page is hidden. Otherwise a new adapter replaces the old one and
        // loader 0 is restarted, so onLoadFinished fills the new adapter. contextListener is
        // reused, so row menu clicks keep working.
        if (!this.visible)
            return;
        listView.setOnItemClickListener(this);
        adapter = new PlaylistAdapter(getActivity(), this.contextListener);
        adapter.areAllItemsEnabled();
        getLoaderManager().restartLoader(0, null, this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // Appends the tracks of each source playlist to the target playlist
    public void mergePlaylists(ArrayList<Long> playlistIds) {
        int count = playlistIds.size();
        int ii = 0;
        do {
            // Stops early if the fragment has been removed, since every store call needs
            // getActivity.
            if (!isAdded())
                break;
            // Positions continue after the target's current count: with 4 tracks already in the
            // target and 3 in the source, the source tracks get positions 5, 6 and 7. The count is
            // read again for each source, so a later source follows the tracks just added.
            int numIncomingSongs = playlistStore
                    .getTrackCount(getActivity(), targetPlaylistId);
            int position = numIncomingSongs + 1;
            Long id = playlistIds.get(ii);

            Cursor cursor = playlistStore.queryPlaylistTracks(getActivity(), id);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String audioId = cursor.getString(cursor.getColumnIndex("audio_id"));

                // A track that fails to add is logged and skipped, but its position is still used
                // up.
                try {
                    playlistStore.addTrackToPlaylist(getActivity(), audioId, targetPlaylistId, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                position++;
                cursor.moveToNext();
            }

            cursor.close();
            // With the delete preference on, each source playlist is deleted by name after its
            // tracks are copied.
            boolean delete = preferences
                    .isDeleteMergedPlaylists(getActivity());
            if (delete) {
                String playlistName = playlistStore.getPlaylistName(getActivity(), id);
                playlistStore.deletePlaylistByName(getActivity(), playlistName);

            }

            ii++;

        } while (ii < count);

    }

    /**
     * getView must be non-null, so this is called only while the fragment's view exists.
     */
    private void showSnackbar(String text) {
        Snackbar.make(getView(), text, Snackbar.LENGTH_LONG).show();
    }

    public void shufflePlaylist(long playlistId) {
        ContentResolver musicResolver;
        Uri playlistUri;
        ContentValues values;
        String audioId;

        int position = 0;
        Cursor cursor = playlistStore.queryPlaylistTracks(getActivity(), playlistId);
        ArrayList<String> audioIds = new ArrayList<String>();
        // An empty or missing playlist is left untouched. Otherwise its audio ids are collected in
        // play order and then shuffled.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                audioId = cursor.getString(cursor.getColumnIndex("audio_id"));
                audioIds.add(audioId);
                cursor.moveToNext();
            }
            cursor.close();
            Collections.shuffle(audioIds);
            musicResolver = getActivity().getContentResolver();
            values = new ContentValues();
            String playlistName = playlistStore.getPlaylistName(getActivity(), playlistId);
            // Deleting and recreating the playlist by name gives it a new id, which is looked up
            // again before inserting.
            playlistStore.deletePlaylistByName(getActivity(), playlistName);
            playlistStore.createPlaylist(getActivity(), playlistName);
            playlistId = playlistStore.getPlaylistIdByName(getActivity(), playlistName);
            playlistUri = Playlists.Members.getContentUri("external", playlistId);
            // Members are inserted directly through the ContentResolver in shuffled order, with
            // PLAY_ORDER 0, 1, 2 and so on. The same ContentValues object is overwritten and
            // reused for each insert.
            while (position <= (audioIds.size() - 1)) {
                values.put(Playlists.Members.AUDIO_ID, audioIds.get(position));
                values.put(Playlists.Members.PLAY_ORDER, Integer.valueOf(position));
                values.put(Playlists.Members.PLAYLIST_ID, Long.valueOf(playlistId));
                musicResolver.insert(playlistUri, values);
                position++;
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }


}
