/*
 * Shows the tracks of one m3u playlist file and lets the user play, untick, delete or reorder
 * them. The directory and file name come from the fragment arguments. loadPlaylist reads every
 * line not starting with "#" into playlistEntries, and one adapter built over that list feeds both
 * a list view and a grid view. Only one of the two views is visible at a time, chosen from a
 * stored preference. Tap opens a MediaStore-backed play dialog. The menu removes ticked entries,
 * or deletes their files from storage. Long press starts a drag that ReorderDragListener turns
 * into a move. Each change to the list ends in savePlaylist, which rewrites the whole file in the
 * current order.
 */
package com.weldelix.newplaylistmanager;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;

/**
 * Registered as the item click listener of both the list and the grid, so a tap in either view
 * plays the entry at that adapter position.
 */
public class M3uPlaylistDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
    private AsyncListView listView;
    private AsyncGridView gridView;
    private PlaylistDetailsAdapter adapter;
    private CheckBox selectAllCheckBox;
    private ImageButton listMenuButton;
    private ImageButton gridMenuButton;
    /**
     * Ordered playlist entries, one per non-comment line of the file. Index i here matches index i
     * of the adapter's checked list, so every change to this list is followed by
     * notifyDataSetChanged and, where the count changes, resetSelections.
     */
    public List<String> playlistEntries = null;
    private String playlistName;
    /**
     * Directory of the playlist from the "fullpath" argument. savePlaylist joins it to
     * playlistName by plain string concatenation.
     */
    private String playlistDir;
    private MediaStoreHelper mediaHelper = new MediaStoreHelper();
    private TrackQueries albumHelper = new TrackQueries();
    private SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
    /**
     * Either "list" or "grid" once a view has been shown. ReorderDragListener reads it to decide
     * which view's geometry maps drag coordinates to positions.
     */
    private String viewMode;
    private View rootView;
    private FirebaseAnalytics analytics;

    /**
     * Used as the analytics screen name, the logged event name, and both the key and the value of
     * the event's single parameter.
     */
    private static String screenName = "m3uPlaylistDetailsFrag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this.getContext());
        analytics.setCurrentScreen(this.getActivity(), screenName, null);
        Bundle bundle = new Bundle();
        // The event bundle carries one string parameter whose key and value are both screenName.
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the list and the grid. rootView is kept so later callbacks can
        // look up the buttons, checkbox and background layout.
        rootView = inflater.inflate(R.layout.listview_main_activity_grid, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both values stay null when no arguments were given; loadPlaylist then leaves the entry
        // list empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            playlistDir = bundle.getString("fullpath");
            playlistName = bundle.getString("m3uPlaylistName");
        } else {
            playlistDir = null;
            playlistName = null;
        }
        // A fresh list on every view creation, so a recreated view does not append the file's
        // lines a second time.
        playlistEntries = new ArrayList<String>();

        listView = (AsyncListView) getView().findViewById(R.id.list);
        gridView = (AsyncGridView) getView().findViewById(R.id.grid);


        // Loading must come before the adapter is built and before resetSelections, so the
        // selection list is sized to the entries actually read.
        loadPlaylist(playlistDir, playlistName);
        adapter = new PlaylistDetailsAdapter(getActivity(), playlistEntries);

        // Sizes the checked list to the entry count. Every getChecked().get(i) below relies on
        // this length matching playlistEntries.
        adapter.resetSelections(playlistEntries.size());
        listView.setOnItemClickListener(this);
        // Long press starts a drag. The click listener set just above handles a plain tap.
        listView.setOnItemLongClickListener(new TrackLongClickListener());
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(new TrackLongClickListener());

        listMenuButton = (ImageButton) rootView.findViewById(R.id.menu_list);
        listMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListView();
            }
        });

        gridMenuButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
        gridMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGridView();
            }
        });

        // Both views are registered because either one may be the visible one.
        registerForContextMenu(listView);
        registerForContextMenu(gridView);

        // The same adapter backs both views. setMode in showListView and showGridView switches its
        // row style to match the visible view.
        listView.setAdapter(adapter);
        gridView.setAdapter(adapter);

        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Ticks or unticks every entry to match the header checkbox, then redraws the
                // rows.
                adapter.setAllChecked(selectAllCheckBox.isChecked());
                adapter.notifyDataSetChanged();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // AlbumArtCache2 is the item loader used by the smoothie ItemManager to fetch per-row
        // content off the UI thread.
        AlbumArtCache2 albumArtCacheFileIOStuff = new AlbumArtCache2(getActivity());
        org.lucasr.smoothie.ItemManager.Builder builder = new org.lucasr.smoothie.ItemManager.Builder(
                albumArtCacheFileIOStuff);
        builder.setPreloadItemsEnabled(true);
        // Loads up to 14 items ahead of the visible ones, using a pool of 4 threads.
        builder.setPreloadItemsCount(14);
        builder.setThreadPoolSize(4);
        // build() is called once per view, so the list and the grid each get their own ItemManager
        // from the same settings.
        listView.setItemManager(builder.build());
        gridView.setItemManager(builder.build());

        // The fast-scroll thumb handling is installed only on API level 19 and above; older
        // devices keep the default behaviour.
        if (Build.VERSION.SDK_INT >= 19) {

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView scrolledView;
                // The Handler is created on the UI thread, so the delayed hide runs there too.
                private Handler handler = new Handler();
                // Remembers the view that went idle so the delayed task knows what to hide, then
                // drops the reference.
                private Runnable hideFastScroll = new Runnable() {
                    public void run() {
                        scrolledView.setFastScrollAlwaysVisible(false);
                        scrolledView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // show the fast scroll thumb while scrolling, hide it 2 seconds after scrolling stopped
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            scrolledView = view;
                            // Example: scrolling stops at t=0, so the thumb is hidden at t=2000 ms
                            // unless scrolling starts again before then.
                            handler.postDelayed(hideFastScroll, 2000L);
                            break;
                        default:
                            view.setFastScrollAlwaysVisible(true);
                            // Cancels a pending hide, so a scroll resumed within the 2 seconds
                            // keeps the thumb visible.
                            handler.removeCallbacks(hideFastScroll);
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                }
            });

            // Same show-then-delayed-hide logic as the list listener. Its own handler and state
            // let the two views time out independently.
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView scrolledView;
                private Handler handler = new Handler();
                private Runnable hideFastScroll = new Runnable() {
                    public void run() {
                        scrolledView.setFastScrollAlwaysVisible(false);
                        scrolledView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // show the fast scroll thumb while scrolling, hide it 2 seconds after scrolling stopped
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            scrolledView = view;
                            handler.postDelayed(hideFastScroll, 2000L);
                            break;
                        default:
                            view.setFastScrollAlwaysVisible(true);
                            handler.removeCallbacks(hideFastScroll);
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                }
            });

        }

        adapter.areAllItemsEnabled();

        adapter.notifyDataSetChanged();
        // setChecked fires the select-all listener only when the state actually changes. Here that
        // means only when the box was ticked.
        selectAllCheckBox.setChecked(false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // If the stored value is neither "grid" nor "list", neither show method runs and both
        // views keep the visibility set in the layout.
        viewMode = prefs.getM3uPlaylistLayout(getActivity());
        if (viewMode.equals("grid")){
            showGridView();
        }
        if (viewMode.equals("list")){
            showListView();
        }
        //handle layout for twoPane
        if (getActivity().findViewById(R.id.detailContainer) == null) {
            // Applied only when the activity has no detailContainer, that is, when the fragment is
            // not shown in a two-pane layout.
            applyBackground();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /* Show Message Box */
    private void showMessageBox(String boxTitle, String message) {
        // The dialog fragment reads its text from the "Title" and "Message" arguments. It is shown
        // under the tag "messageBox".
        Bundle messageArgs = new Bundle();
        messageArgs.putString("Title", boxTitle);
        messageArgs.putString("Message", message);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment dialogFragmentt = new MessageBoxDialogFragment();
        dialogFragmentt.setArguments(messageArgs);
        dialogFragmentt.show(fm, "messageBox");
    }

    /**
     * Confirmation dialog for deleting the ticked tracks' files from storage, not just from the
     * playlist. Both buttons clear all ticks before closing.
     */
    private void showDeleteConfirmDialog(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));
        TextView tv = (TextView) dialog.findViewById(R.id.commentText);
        tv.setText(getString(R.string.sure));
        Button okbutton = (Button) dialog.findViewById(R.id.okbutton);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks from the end, so removing entry i never shifts the indices of entries not
                // yet visited.
                for (int i = playlistEntries.size()-1; i >= 0; i--) {

                    // Only ticked entries are touched. The checked list is indexed the same way as
                    // playlistEntries.
                    if (adapter.getChecked().get(i)) {

                        if (playlistEntries.get(i).toString() != null) {
                            String filePath = playlistEntries.get(i);
                            // Entries saved with Windows separators are opened in the "/" form,
                            // as onItemClick does.
                            File file = new File(filePath.replace("\\", "/"));
                            if (file != null && file.exists()) {
                                try {
                                    // actual deleting code
                                    boolean result = file.delete();
                                    if (result) {
                                        // An entry leaves the playlist only when its file was
                                        // actually deleted. Missing files and failed deletes stay
                                        // in the list, and each produces its own message box.
                                        playlistEntries.remove(i);
                                        String boxTitle = getString(R.string.attention);
                                        String message = filePath + "\n\r"
                                                + getString(R.string.deleted);
                                        // show message box
                                        showMessageBox(boxTitle, message);
                                    } else {
                                        String boxTitle = getString(R.string.attention);
                                        String message = getString(R.string.deletefailed);
                                        // show message box
                                        showMessageBox(boxTitle, message);
                                    }
                                } catch (Exception e) {
                                    String boxTitle = getString(R.string.attention);
                                    String message = e.getMessage();
                                    // show message box
                                    showMessageBox(boxTitle, message);
                                    e.printStackTrace();
                                }

                            } else {
                                String boxTitle = getString(R.string.attention);
                                String message = getString(R.string.file_not_found)
                                        + "\n\r" + filePath;
                                // show message box
                                showMessageBox(boxTitle, message);
                            }

                        }

                    }

                }
                try {
                    // Saved once after the loop, even if no file could be deleted, so the file
                    // always matches the entries that remain.
                    savePlaylist();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showMessageBox(getString(R.string.attention), e.getMessage());
                }
                // getCount is read after the removals, so the selection list shrinks along with
                // the entries.
                adapter.resetSelections(adapter.getCount());
                adapter.notifyDataSetChanged();
                selectAllCheckBox.setChecked(false);

                dialog.dismiss();
            }

        });
        Button cancelbutton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the ticks as well, so no selection survives the dialog.
                adapter.resetSelections(adapter.getCount());
                adapter.notifyDataSetChanged();
                selectAllCheckBox.setChecked(false);

                dialog.dismiss();
            }
        }); // :OnClickListener()

        dialog.show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        // Clears whatever items are already in the menu, so only this fragment's track actions are
        // shown.
        menu.clear();
        mi.inflate(R.menu.m3u_menu_checked_tracks, menu);

        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up button closes the whole hosting activity.
                getActivity().finish();
                break;

            case R.id.delete_tracks_from_sdcard:
                // Files are deleted only after the confirmation dialog. With nothing ticked, a
                // snackbar is shown instead.
                if (hasCheckedTracks() == true) {
                    showDeleteConfirmDialog();
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.delete_tracks:
                if (hasCheckedTracks() == true) {
                    // Removes ticked entries from the playlist file only. The audio files
                    // themselves are left in place.
                    deleteCheckedTracks();
                    adapter.resetSelections(adapter.getCount());
                    adapter.notifyDataSetChanged();
                    selectAllCheckBox.setChecked(false);
                } else {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

        // Entries may be stored with Windows separators, so each is turned into "/" form before
        // checking that the file exists.
        if (playlistEntries.get(position).toString() != null) {
            String file = playlistEntries.get(position).replace("\\", "/");
            File songFile = new File(file);
            if (songFile != null && songFile.exists()) {

				/* MEDIASTORE QUERY BEGINS */

                String audioId = mediaHelper.findAudioIdByPathContaining(getActivity(), file);

                // Looks up the MediaStore row whose audio id was found by matching the entry's
                // path. Nothing opens if no row comes back.
                Cursor cursor = mediaHelper.getTrackById(getActivity(), audioId);
                if (cursor != null && cursor.moveToFirst()) {
                    // The path sent to the player is MediaStore's own DATA value, not the
                    // playlist's text.
                    final String songPath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));

                    // The album name is looked up only when an album id was obtained; otherwise
                    // "Album" is passed as null.
                    final String Album_id = albumHelper.getAlbumIdOrEmpty(cursor);
                    final String Album;
                    if (Album_id != null) {
                        Album = albumHelper.getAlbumName(getActivity(), Album_id);
                    }else {
                        Album = null;
                    }
                    final String title = mediaHelper.getTitleFromCursor(cursor);
                    final long song_id = mediaHelper.getTrackId(cursor);
                    // PlaySongFragment reads the "Title", "SongPath", "Song_id", "Album_id" and
                    // "Album" arguments set below.
                    Bundle songArgs = new Bundle();
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    PlaySongFragment dialogFragment = new PlaySongFragment();
                    songArgs.putString("Title", title);
                    songArgs.putString("SongPath", songPath);
                    songArgs.putLong("Song_id", song_id);
                    songArgs.putString("Album_id", Album_id);
                    songArgs.putString("Album", Album);
                    dialogFragment.setArguments(songArgs);
                    dialogFragment.show(fm, "playSong");
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // check if adapter has checked tracks
    public boolean hasCheckedTracks() {

        if (adapter != null) {
            // True as soon as any entry is ticked. Without an adapter, as before onViewCreated,
            // the answer is false.
            return (adapter.getChecked().contains(true));
        } else {
            return false;
        }

    }

    /**
     * gets called in onResume activity usually is only hidden by another activity so view
     * will stay
     */
    @Override
    public void onResume() {
        // Redraws the rows after returning from another activity, since the view itself is kept.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Removes ticked entries from the playlist, saves the file, and clears all ticks. The audio
     * files are not touched.
     */
    public void deleteCheckedTracks() {

        // Runs backward so removals do not shift later indices. Example: [A,B,C,D] with 1 and 3
        // ticked; i=3 removes D, then i=1 removes B, leaving [A,C].
        for (int i = playlistEntries.size()-1; i >= 0; i--) {
            if (adapter.getChecked().get(i)) {
                playlistEntries.remove(i);
            }
        }
        try {
            savePlaylist();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showMessageBox(getString(R.string.attention), e.getMessage());
        }
        adapter.resetSelections(adapter.getCount());
        adapter.notifyDataSetChanged();
        selectAllCheckBox.setChecked(false);
    }

    private void showSnackbar(String message){

        final int SNACKBAR_DURATION = Snackbar.LENGTH_LONG;
        // Anchored to the fragment's root view, so it needs the view to exist.
        Snackbar snackbar = Snackbar.make(getView(),message,SNACKBAR_DURATION);
        snackbar.show();
    }

    public void savePlaylist() throws FileNotFoundException {

        // Plain concatenation, so playlistDir must end with a separator to name the same file that
        // loadPlaylist opened with new File(dir, name).
        String fileName = playlistDir + playlistName;
        // Creates or truncates the file. A failure to open it reaches the caller as
        // FileNotFoundException, and nothing is written.
        FileOutputStream fout = new FileOutputStream(fileName);
        // No charset is given, so the platform default encoding is used.
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
        try {
            for (int i = 0; i <= playlistEntries.size()-1; i++) {
                // Every entry, the last one included, ends with "\n". Comment lines skipped by
                // loadPlaylist are not written back.
                String newString = playlistEntries.get(i) + "\n";
                // Windows formatting of paths
                if (prefs.isOsEnabled(getActivity())) {
                    // Example: "/sdcard/Music/a.mp3\n" is written as "\sdcard\Music\a.mp3\n" when
                    // the Windows path preference is on.
                    newString = newString.replace("/", "\\");
                }
                myOutWriter.append(newString);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException stops the loop, so only the entries appended before it can reach the
            // file.
            showMessageBox(getString(R.string.attention), e.getMessage());
        }

        // Closing the writer flushes the buffered text. A close failure is shown to the user as
        // well.
        try {
            // Close the writers.
            myOutWriter.close();
            fout.close();
        } catch (Exception e) {
            showMessageBox(getString(R.string.attention),e.getMessage().toString());
        }

    }

    /**
     * Sets the background of the main layout: either a user-chosen colour stored as a number
     * string, or the "shadow_left" drawable.
     */
    public void applyBackground(){

        RelativeLayout mainlayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);

        if (prefs.isBackgroundNewSelected(getActivity())) {
            String color = prefs.getNewBackgroundSelected(getActivity());
            long RGBvalue = 0;
            try {
                // If the stored string does not parse, RGBvalue stays 0, which gives a fully
                // transparent background.
                RGBvalue = Long.parseLong(color);
            } catch (NumberFormatException ignored) {
                ignored.printStackTrace();
            }
            // Casting keeps the low 32 bits. Example: 4294901760 (0xFFFF0000) becomes -65536, the
            // same ARGB colour as an int.
            int result = (int)RGBvalue;
            if (mainlayout != null){
                mainlayout.setBackgroundColor(result);
            }

        } else {
            // The drawable is found by name at runtime. getIdentifier returns 0 when no such
            // resource exists.
            int id = getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mainlayout != null){
                mainlayout.setBackgroundResource(id);
            }

        }

    }

    // show listview method
    public void showListView() {
        // Keeps viewMode in step with the visible view, because ReorderDragListener reads it on
        // every drag event.
        viewMode = "list";
        adapter.setMode("list");
        // Stores the choice, so the next onActivityCreated opens the same layout.
        prefs.setM3uPlaylistLayout(getActivity(), "list");
        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
    }

    // show gridview method
    public void showGridView() {
        viewMode = "grid";
        adapter.setMode("grid");
        prefs.setM3uPlaylistLayout(getActivity(), "grid");
        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Appends to playlistEntries rather than replacing it, so callers must pass a fresh or empty
     * list.
     */
    protected void loadPlaylist(String playlistDir, String playlistName){
		/*
		 * reads playlist and adds tracks to playlistEntries
		 */
        if ((playlistDir != null) && (playlistName != null)){
            try {
                // Opens the file as a child of playlistDir, unlike savePlaylist's string
                // concatenation.
                File file = new File(playlistDir, playlistName);
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines starting with "#", such as m3u header and info lines, are skipped.
                    // Blank lines are kept as entries.
                    if (!line.startsWith("#")) {
                        playlistEntries.add(line);
                    }
                }
                br.close();
            } catch (IOException e) {
                // A read error is only logged, and the lines read before it stay in the list.
                e.printStackTrace();
            }
        } else {
            //playlistName or playlistDir is null
            playlistEntries.clear();
        }
    }

    /**
     * Inner class for onLongClick
     */
    private final class TrackLongClickListener implements AdapterView.OnItemLongClickListener {
        /**
         * Packs the entry and its position into drag data and starts a system drag that
         * ReorderDragListener completes.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {


					/*
					Make location available for clip data marked by "^" as a  delimiter
					*/
            String clipData =  playlistEntries.get(position) +
                    "\\^"
                    + position;

            // Both MIME types listed are plain text. The first item carries the combined
            // path-and-position string that the drop handler parses.
            ClipData.Item item = new ClipData.Item(clipData);
            ClipData dragData = new ClipData(
                    clipData,
                    new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_PLAIN},
                    item);

            // Add a ClipData.Item with the adapter position in ClipData's item list
            ClipData.Item positionItem = new ClipData.Item(String.valueOf(position));
            // Adds the bare position as a second item; the drop handler reads only item 0.
            dragData.addItem(positionItem);

            // Fresh listeners on each long press, so the start and target positions of the
            // previous drag do not carry over.
            listView.setOnDragListener(new ReorderDragListener());
            gridView.setOnDragListener(new ReorderDragListener());

            // Starts the drag
            view.startDrag(dragData,  // the data to be dragged
                    new View.DragShadowBuilder(view),  // the drag shadow builder
                    view,      // local state
                    0          // flags (not currently used, set to 0)
            );


            // Returning true consumes the long press, so no item click fires after it.
            return true;
        }
    }

    /**
     * Inner class to enable track reordering by drag and drop
     */
    class ReorderDragListener implements View.OnDragListener {

        /**
         * Adapter positions under the pointer at the start of the drag and at its latest location.
         * INVALID_POSITION means the pointer was not over an item.
         */
        public int dragStartPosition = AdapterView.INVALID_POSITION;
        public int dragTargetPosition = AdapterView.INVALID_POSITION;

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {

            // Starts as true because a drag listener must accept ACTION_DRAG_STARTED to keep
            // receiving the later events of that drag.
            boolean result = true;

            // viewMode follows the shown view (list or grid). It picks which view's geometry
            // turns drag coordinates into positions.
            if (viewMode.equals("list")) {

                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // get the current position of touch to calculate drag start position
                        dragStartPosition = listView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());
                        break;


                    // The start position is filled in here if the pointer was not over an item
                    // when the drag began.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // correct drag start position
                        if (dragStartPosition == AdapterView.INVALID_POSITION) {
                            dragStartPosition = listView.pointToPosition((int) dragEvent.getX(),
                                    (int) dragEvent.getY());
                        }


                        // calculate current drag target position
                        dragTargetPosition = listView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());

                        // retrieve position values for visible items
                        int lastItemPosition = listView.getLastVisiblePosition();
                        int firstItemPosition = listView.getFirstVisiblePosition();

                        // Auto-scrolls near the edges. Example: with 10 to 20 visible, a target of
                        // 19, 20 or 21 scrolls to 21, and 9, 10 or 11 scrolls to 9.
                        if (dragTargetPosition != AdapterView.INVALID_POSITION && dragTargetPosition != dragStartPosition) {
                            if (dragTargetPosition == lastItemPosition - 1
                                    || dragTargetPosition == lastItemPosition
                                    || dragTargetPosition == lastItemPosition + 1) {
                                // scroll down
                                listView.smoothScrollToPosition(++lastItemPosition);
                            } else if (dragTargetPosition == firstItemPosition - 1
                                    || dragTargetPosition == firstItemPosition + 1
                                    || dragTargetPosition == firstItemPosition) {
                                // scroll up
                                listView.smoothScrollToPosition(--firstItemPosition);
                            }
                        }

                        break;
                    case DragEvent.ACTION_DROP:

                        // The drop position is read from the view's geometry. The source position
                        // comes from the clip text set on long press.
                        int targetDropPosition = listView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());

                        ClipData clipData = dragEvent.getClipData();

                        // check if we have some useful data here and dtermined a new position
                        if (clipData != null && clipData.getItemCount() > 0 && targetDropPosition != AdapterView.INVALID_POSITION) {

                            //Filter value of source position from clip data dragged and strip off trailing slash if present
                            String wholeItem = clipData.getItemAt(0).getText().toString();
                            // split takes a regex, and "\\^" matches a literal caret.
                            // "/m/a.mp3\^3" gives ["/m/a.mp3\", "3"].
                            String[] separated = wholeItem.split("\\^");
                            String filePath = separated[0];

                            // Drops the backslash left in front of the caret, turning "/m/a.mp3\"
                            // back into "/m/a.mp3".
                            if (filePath.endsWith("\\")) { filePath = filePath.substring(0, filePath.length()-1); }

                            String sourcePosition = separated[1];
                            int srcPosition = Integer.parseInt(sourcePosition);

                            // remove chosen song at srcPosition
                            playlistEntries.remove(srcPosition);
                            // The entry is moved by removing it and then inserting it at the drop
                            // position. Example: [A,B,C,D], B from 1 to 3 gives [A,C,D] and then
                            // [A,C,D,B].
                            adapter.notifyDataSetChanged();
                            adapter.resetSelections(adapter.getCount());
                            // insert after old item was removed
                            playlistEntries.add(targetDropPosition, filePath);
                            //write the new order into the playlist file in sdcard(without the updating the adapter)
                            try {
                                // Rewrites the whole file in the new order. Open failures are
                                // reported; the on-screen order can then differ from the file.
                                savePlaylist();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                showMessageBox(getString(R.string.attention), e.getMessage());
                            }
                            // update adapter content, causes reordered list to show up in GUI
                            adapter.notifyDataSetChanged();

                            // clear checkboxes
                            adapter.resetSelections(adapter.getCount());
                        } else {
                            // Reports the drop as not handled when there is no clip data or the
                            // pointer is not over an item, leaving the list unchanged.
                            result = false;
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                    default:
                        break;
                }
            } else if (viewMode.equals("grid")) {
                // Same drag handling as the list branch, using the grid's geometry to turn
                // coordinates into positions.
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // get the current position of touch to calculate drag start position
                        dragStartPosition = gridView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());
                        // Accepting the start event keeps this listener receiving the grid drag.
                        result = true;
                        break;

                    // Enter and exit events need no work; result stays true.
                    case DragEvent.ACTION_DRAG_EXITED:

                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        // correct drag start position
                        if (dragStartPosition == AdapterView.INVALID_POSITION) {
                            dragStartPosition = gridView.pointToPosition((int) dragEvent.getX(),
                                    (int) dragEvent.getY());
                        }
                        // calculate current drag target position
                        dragTargetPosition = gridView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());
                        // retrieve position values for visible items
                        int lastItemPosition = gridView.getLastVisiblePosition();
                        int firstItemPosition = gridView.getFirstVisiblePosition();
                        if (dragTargetPosition != AdapterView.INVALID_POSITION && dragTargetPosition != dragStartPosition) {
                            if (dragTargetPosition == lastItemPosition - 1
                                    || dragTargetPosition == lastItemPosition
                                    || dragTargetPosition == lastItemPosition + 1) {
                                // scroll down
                                gridView.smoothScrollToPosition(++lastItemPosition);
                            } else if (dragTargetPosition == firstItemPosition - 1
                                    || dragTargetPosition == firstItemPosition + 1
                                    || dragTargetPosition == firstItemPosition) {
                                // scroll up
                                gridView.smoothScrollToPosition(--firstItemPosition);
                            }
                        }

                        break;
                    // Grid drop: parses the clip text, moves the entry, saves and redraws exactly
                    // as the list branch does.
                    case DragEvent.ACTION_DROP:
                        int targetDropPosition = gridView.pointToPosition((int) dragEvent.getX(),
                                (int) dragEvent.getY());

                        ClipData clipData = dragEvent.getClipData();

                        // check if we have some useful data here and dtermined a new position
                        if (clipData != null && clipData.getItemCount() > 0 && targetDropPosition != AdapterView.INVALID_POSITION) {

                            //Filter value of source position from clip data dragged and strip off trailing slash if present
                            String wholeItem = clipData.getItemAt(0).getText().toString();
                            // Literal caret split. "/m/a.mp3\^3" gives path "/m/a.mp3\" and
                            // position "3".
                            String[] separated = wholeItem.split("\\^");
                            String filePath = separated[0];

                            if (filePath.endsWith("\\")) { filePath = filePath.substring(0, filePath.length()-1); }

                            String sourcePosition = separated[1];
                            int srcPosition = Integer.parseInt(sourcePosition);

                            // remove chosen song at srcPosition
                            playlistEntries.remove(srcPosition);
                            adapter.notifyDataSetChanged();
                            adapter.resetSelections(adapter.getCount());
                            // insert after old item was removed
                            playlistEntries.add(targetDropPosition, filePath);
                            //write the new order into the playlist file in sdcard(without the updating the adapter)
                            try {
                                // Rewrites the file in the new order. If the file cannot be
                                // opened, a message box is shown and the on-screen order may then
                                // differ from the file.
                                savePlaylist();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                showMessageBox(getString(R.string.attention), e.getMessage());
                            }
                            // update adapter content, causes reordered list to show up in GUI
                            adapter.notifyDataSetChanged();

                            // clear checkboxes
                            adapter.resetSelections(adapter.getCount());
                        } else {
                            result = false;
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                    default:
                        break;
                }
            }
            // False only for a drop that was not used; every other event reports true.
            return result;
        }
    }

}
