/*
 * Lets the user walk local storage one folder at a time, listing readable subfolders and playable
 * audio files, and act on the tracks found there. loadFolder rebuilds two parallel lists (display
 * names and full paths) with the parent row at index 0, creates a fresh adapter whose tick states
 * follow the same indices, and invalidates the menu so updateOptionsMenu shows the track actions
 * only when audio is present. A tap opens a folder or plays a file. A long press gathers every
 * media-store track under a folder and opens the playlist dialog, while menu actions work on the
 * ticked rows through collectSelectedIds. A picked playlist comes back through onPlaylistPicked,
 * which starts GeneratePlaylistTask to append the tracks off the UI thread and report through the
 * title, snackbars and message boxes. The menu can also store the folder being shown as the music,
 * export or m3u export folder in the preferences.
 */
package com.weldelix.newplaylistmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OnPlaylistPickedListener interface supplies onPlaylistPicked, the entry point that starts
 * adding the chosen tracks to a playlist.
 */
public class browseLocalFoldersActivity extends android.support.v7.app.AppCompatActivity implements
        DetailDialogFragment.OnPlaylistPickedListener {
    //
    // Browse an internal sd-card for folders and files, with options to edit
    // mp3 tags, delete files, add files to a new or existing users playlist.
    //
    // Title shows the amount of selected tracks.
    //
    // Starts on the default music folder, has writable check.
    //
    private String logTag = "browseLocalFoldersAct";
    /**
     * Any one of $ ^ & ( ) ; % # = + makes a new folder name invalid.
     */
    private static Pattern invalidPathPattern = Pattern.compile("[$^&();%#=\\+]"); //characters forbidden in file path
    private FirebaseAnalytics analytics; //firebase analytics
    /**
     * Passed with the write-storage permission request so the answer can be matched to it.
     */
    private final int permissionRequestCode = 123;
    /**
     * Kept so onDestroy can cancel a run still in progress; each playlist pick replaces it with a
     * new task.
     */
    private GeneratePlaylistTask scanTask; //scan task
    /**
     * LIKE pattern built by the most recent long press and read only inside that same handler.
     */
    private String searchPattern;
    /**
     * Folder now listed, set by loadFolder before it reads the disk; add-folder, the delete reload
     * and the three preference dialogs all use it.
     */
    private String currentPath;
    private ListView listView; // The list to populate with folders and files
    /**
     * Recreated by every loadFolder; its tick states are sized to fileNames and indexed like
     * filePaths, so the tick at i belongs to filePaths.get(i).
     */
    private LocalFolderAdapter folderAdapter;
    /**
     * fileNames and filePaths are parallel lists; after a successful load, index 0 is the parent
     * row, which is why the selection loops start at 1.
     */
    private List<String> fileNames = null; //browse files
    private List<String> filePaths = null; //full paths
    private final Context context = this;
    private final MediaStoreHelper mediaStoreHelper = new MediaStoreHelper();
    private final PlaylistFileManager playlistHelper = new PlaylistFileManager();
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    /**
     * Shared id buffer filled by the long press and by collectSelectedIds, each clearing it first,
     * then handed to dialogs inside a Bundle.
     */
    ArrayList<String> selectedAudioIds = new ArrayList<String>();
    private TrackQueries albumHelper = new TrackQueries();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the list view is looked up.
        setContentView(R.layout.list_folders);

        // Firebase analytics
        analytics = FirebaseAnalytics.getInstance( this.context );
        // logTag serves as screen name, event name, and both key and value of the event bundle.
        analytics.setCurrentScreen( this, logTag , null /* class override */ );
        Bundle bundle = new Bundle();
        bundle.putString( logTag, logTag );
        analytics.logEvent( logTag, bundle );

        // Add the list view to the layout
        listView = (ListView) findViewById(android.R.id.list);
        // The list view is found before this call because loadFolder attaches its new adapter to
        // it; a failure here is only logged.
        try {
            // load the defaultfolder
            String defaultPath = preferences.getLocalMusicFolder(context);
            loadFolder(defaultPath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Handle item clicks inside listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // load the subfolder or the file is tagged.
                File fileL = new File(filePaths.get(position));
                if (fileL.isDirectory()) {
                    // Unreadable folders are ignored without any message.
                    if (fileL.canRead()) {
                        try {
                            loadFolder(filePaths.get(position));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                    }
                } else {
                    String filePath = filePaths.get(position);
                    if (mediaStoreHelper.isPlayableAudio(filePath)) {
                        // get filename
                        int lastSlash = filePath.lastIndexOf("/") + 1;
                        String pathExtension = filePath.substring(lastSlash,
                                filePath.length());
                        // The album id is found from the file path; when it is null the album name
                        // stays null and is passed that way.
                        String songAlbumID = albumHelper.findAlbumIdByPath(context, filePath);
                        String albumName = null;
                        // get albumName by clickedID
                        if (songAlbumID != null) {
                            albumName = albumHelper.getAlbumName(context,
                                    songAlbumID);
                        }

                        Bundle bundle = new Bundle();
                        FragmentManager fm = getSupportFragmentManager();
                        PlaySongFragment playSong = new PlaySongFragment();
                        bundle.putString("Title", pathExtension);
                        bundle.putString("SongPath", filePath);
                        // The track is passed by its path, and Song_id is fixed at 0.
                        bundle.putLong("Song_id", 0);
                        bundle.putString("Album_id", songAlbumID);
                        bundle.putString("Album", albumName);
                        playSong.setArguments(bundle);
                        playSong.show(fm, "playSong");

                    }

                }
            }
        });

        // Adding long click listener setting
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Stays 0 when the cursor is null or empty, which leads to the message box instead
                // of the dialog.
                int amountTracks = 0;
                // This local shadows the currentPath field, so a long press never changes the
                // folder being shown.
                String currentPath = filePaths.get(position);
                // When the path contains "../", its first three characters are cut off before the
                // pattern is built.
                if (currentPath.contains("../")) {
                    currentPath = currentPath.substring(3, currentPath.length());
                }
                // The folder path followed by "/" matches the tracks in that folder and its
                // subfolders only. For example, "/sdcard/Music" gives "%/sdcard/Music/%".
                searchPattern = "%" + currentPath + "/%";
                // Backslashes become forward slashes so the pattern can match the file paths
                // stored in the DATA column.
                searchPattern = searchPattern.replace("\\", "/");

                String[] search = {
                        searchPattern
                };
                // Cleared before the query so ids from an earlier selection do not mix in.
                selectedAudioIds.clear();
                Cursor cursor = mediaStoreHelper.getTracksCursor(context,
                        MediaStore.Audio.Media.DATA + " LIKE ?", search);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The count is read only after moveToFirst succeeds, and the title then
                        // shows how many tracks were matched.
                        amountTracks = cursor.getCount();

                        setTitle(getString(R.string.selected) + " "
                                + amountTracks + " " + getString(R.string.Tracks));
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Each matching row's _ID is added in cursor order.
                            selectedAudioIds.add(cursor
                                    .getString(cursor
                                            .getColumnIndex(MediaStore.Audio.Media._ID)));
                            cursor.moveToNext();
                        }
                    }
                    // The cursor is closed whether or not it had rows.
                    cursor.close();
                }

                if (amountTracks > 0) {

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("audioIds", selectedAudioIds);
                    // get substring currentPath
                    int lastSlash = currentPath.lastIndexOf("/") + 1;
                    int strLength = currentPath.length();
                    String pathExtension = currentPath.substring(lastSlash,
                            strLength);
                    bundle.putString("path", pathExtension);
                    DetailDialogFragment detailDiag = new DetailDialogFragment();
                    FragmentManager fm = getSupportFragmentManager();
                    // The dialog is made its own target fragment with request code 300 before
                    // being shown.
                    detailDiag.setTargetFragment(detailDiag, 300);
                    detailDiag.setArguments(bundle);

                    detailDiag.show(fm, "detailDiag");
                    // The count shown in the title is cleared once the dialog is up.
                    setTitle("");

                } else {
                    // No matching tracks: the user is told to change the path rather than getting
                    // an empty dialog.
                    showMessageBox(
                            getString(R.string.attention),
                            getString(R.string.change_path)+ " "
                                   + getString(R.string.paths));

                }

                // Returning true consumes the long press, so the ordinary click handler does not
                // also run.
                return true;
            }
        });

        // The fast-scroll behaviour is installed only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // The view from the last idle event is held until the hide runnable runs, which
                // then drops it.
                private AbsListView scrollView;
                private Handler handler = new Handler();

                private Runnable hideScrollbar = new Runnable() {
                    public void run() {
                        scrollView.setFastScrollAlwaysVisible(false);
                        scrollView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view,
                        int scrollState) {

                    // Idle schedules the hide 2000 ms later; any other state shows the fast
                    // scroller and cancels a pending hide, so it stays visible while the list
                    // moves and vanishes two seconds after it stops.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        scrollView = view;
                        handler.postDelayed(hideScrollbar, 2000);
                    } else {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideScrollbar);
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {}

            });
        }

        // Applied after the list is set up, and again in onResume.
        applyListBackground();

        try {
            // getSupportActionBar returns null when the activity has no action bar; the catch
            // keeps that from ending onCreate.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is prepared, including after loadFolder invalidates it, so the
        // track actions follow the folder shown.
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browse_local_folders_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case breaks out to the call to super at the end, whose result is returned.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.addfolder:
            showAddFolderDialog();
            break;
        case R.id.add_to_playlist:
            if (hasSelection()) {
                // Rebuilds selectedAudioIds from the ticked rows, skipping the parent row.
                collectSelectedIds(filePaths);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("audioIds", selectedAudioIds);
                DetailDialogFragment detailDiag = new DetailDialogFragment();
                FragmentManager fm = getSupportFragmentManager();
                detailDiag.setTargetFragment(detailDiag, 300);
                detailDiag.setArguments(bundle);
                detailDiag.show(fm, "detailDiag");

                // Ticks are cleared right after the dialog is shown; it already holds the id list
                // in its arguments.
                folderAdapter.resetCheckedStates(folderAdapter.getCount());
                folderAdapter.notifyDataSetChanged();

            } else {
                showSnackbar(getString(R.string.nothing_ticked));
            }
            break;

        case R.id.default_music_folder:
            showMusicFolderDialog();
            break;
        case R.id.default_export_folder:
            showExportFolderDialog();
            break;

        case R.id.default_m3uexport_folder:
            showM3uExportDialog();
            break;
        case R.id.pref_music_folder:
            // Lists the music folder saved in the preferences.
            String defaultPath = preferences.getLocalMusicFolder(context);
            try {
                loadFolder(defaultPath);

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            break;
        case R.id.internal_sdcard:
            String SDPath;
            // Lists the external storage root; if loading throws, the saved music folder is loaded
            // instead.
            SDPath = Environment.getExternalStorageDirectory().toString();
            try {
                loadFolder(SDPath);
            } catch (IOException e1) {
                String defaultPathIO = preferences.getLocalMusicFolder(context);
                try {
                    loadFolder(defaultPathIO);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                e1.printStackTrace();
            }

            break;

        case R.id.sdcard:
            // Lists the fixed "/storage" path, with the same fallback to the saved music folder.
            String externalPath = "/storage";
            try {
                loadFolder(externalPath);
            } catch (IOException e) {
                String defaultPathIO = preferences.getLocalMusicFolder(context);
                try {
                    loadFolder(defaultPathIO);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                e.printStackTrace();
           }
            break;
        case R.id.android_delete_tracks_from_sdcard:
       // Deleting needs at least one tick and is confirmed in a dialog before any file is touched.
       if (hasSelection()) {
                showDeleteTracksDialog();
       } else {
                showSnackbar(getString(R.string.nothing_ticked));
            }
            break;
        case R.id.android_editmp3:

            if (hasSelection()) {
                // The error from the id lookup is kept so it can be shown after the editor opens.
                String selectionError = collectSelectedIds(filePaths);
        Bundle bundle = new Bundle();
            bundle.putStringArrayList("audioIds", selectedAudioIds);
                Mp3EditDialog mp3Diag = new Mp3EditDialog();
                FragmentManager fm = getSupportFragmentManager();
                // An earlier "mp3Diag" fragment still attached is removed in its own transaction
                // before the new editor is shown under the same tag.
                Fragment prev = fm.findFragmentByTag("mp3Diag");
                FragmentTransaction ft = fm.beginTransaction();
                if (prev != null) {
                    ft.remove(prev);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
                mp3Diag.setArguments(bundle);
                mp3Diag.show(fm, "mp3Diag");
                // Shows the last lookup error on top of the editor; tracks whose lookup failed are
                // simply absent from the id list.
                if (selectionError != null) {
                    showMessageBox(getString(R.string.attention),
                            selectionError);
                }

                folderAdapter.resetCheckedStates(folderAdapter.getCount());
                folderAdapter.notifyDataSetChanged();

            } else {
                showSnackbar(getString(R.string.nothing_ticked));
            }
            break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a folder with invalid character check and creates a snackbar on error.
     * Needs write permission, asks for it when missing.
     */

    public void showAddFolderDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(this.getString(R.string.addfolder));
        TextView msgText = (TextView) dialog.findViewById(R.id.commentText);
        msgText.setText(this.getString(R.string.addfoldermessage));
        final EditText input = (EditText) dialog.findViewById(R.id.editText);
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);

        okButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                // The new folder is created inside the folder shown now. Only the typed name is
                // checked.
                String addPath = currentPath + "/" + input.getText();

                // Any forbidden character, for example "Live#1", clears the field and shows a
                // snackbar; the dialog still closes below, so the user must open it again.
                if (hasInvalidChars(input.getText().toString())) {
                    showSnackbar(getString(R.string.invalidentry));
                    input.setText("");

                } else if (input.getText().length() > 0) {
                    if (hasWritePermission()) {
                        File folder = new File(addPath);

                        // mkdirs also creates missing parent folders; success is judged by
                        // checking exists again afterwards.
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        if (!folder.exists()) {
                            showMessageBox(getString(R.string.attention),
                                    getString(R.string.error_create_folder));

                        }
                        try {
                            // Reloads the current folder so the new folder appears in sorted
                            // order.
                            loadFolder(currentPath);
                        } catch (IOException e) {
                            showMessageBox(getString(R.string.attention),
                                    e.getMessage().toString());
                            e.printStackTrace();
                        }
                        folderAdapter.notifyDataSetChanged();
                    } else {
                        // Without permission no folder is made on this tap; the permission is
                        // requested and the user has to press OK again once it is granted.
                        ensureWritePermission();
                    }

                }

                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Returns true if any forbidden character appears anywhere in the text: "My#Songs" gives true,
     * "Rock" gives false.
     */
    public boolean hasInvalidChars(String path) {
        Matcher matcher =invalidPathPattern.matcher(path);
        boolean returnBool = matcher.find();
    return returnBool;
   }


    /**
     * Returns null when every lookup succeeds, otherwise the message of the last failing lookup;
     * ids that were found are still added to selectedAudioIds.
     */
    public String collectSelectedIds(List<String> paths) {
        String errorMessage = null;
        String audioId;
        selectedAudioIds.clear();

        if (paths != null) {
            // Starts at 1 to skip the parent row.
            for (int i = 1; i < paths.size(); i++) {
                System.out.println(paths.get(i));
                // The tick at i must line up with paths.get(i), so paths has to be filePaths from
                // the same load that built the adapter.
                boolean chkStatus = (Boolean) folderAdapter.getCheckedStates()
                        .get(i);
                if (chkStatus) {
                    try {
                        audioId = mediaStoreHelper.findAudioIdByPathContaining(
                                context, paths.get(i).toString());

                        selectedAudioIds.add(audioId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Each failure overwrites the message from an earlier one.
                        errorMessage = e.getMessage().toString();
                    }
                }
            }
        }

        return errorMessage;
    }

    /**
     * Fields, adapter and title are reset before the existence check; when the folder is missing,
     * the rest is skipped and the list view is not given the new adapter.
     */
    private void loadFolder(String folderName) throws IOException {
        fileNames = new ArrayList<String>();
        filePaths = new ArrayList<String>();
        currentPath = folderName;
        folderAdapter = new LocalFolderAdapter(this, fileNames);

        setTitle(currentPath);

        File fileFolders = new File(folderName);
       if (fileFolders != null && fileFolders.exists()) {
                // listFiles returns null when the path cannot be listed, which the check below
                // handles by adding no entries.
                File[] folderFilesArray = fileFolders.listFiles();

                 String parent = "";
                String parentPath = "";

                // Add the ".." item
                if (!folderName.equals("/")) {
                    parentPath = ".." + folderName;
                    parent = fileFolders.getParent();
                }

                if (folderFilesArray != null) {
                    for (int i = 0; i < folderFilesArray.length; i++) {
                        File thisFile = folderFilesArray[i];

                        // Folders are kept only if readable, and files only if their names count
                        // as playable audio; everything else is hidden.
                        if (thisFile.isDirectory()) {
                            if (thisFile.canRead()) {
                    filePaths.add(thisFile.getPath());
                                fileNames.add(thisFile.getName());
                            }
                        } else {
                            String thisFileName = thisFile.getName();
                            if (mediaStoreHelper.isPlayableAudio(thisFileName)) {
                                filePaths.add(thisFile.getPath());
                                fileNames.add(thisFile.getName());
                            }
                        }
                    }
                }

                                // Both lists are sorted on their own, case-insensitively; all
                                // paths share the same folder prefix, so sorting by path gives the
                                // same order as sorting by name and the indices stay aligned.
                                Collections.sort(fileNames,
                        String.CASE_INSENSITIVE_ORDER);
                Collections.sort(filePaths, String.CASE_INSENSITIVE_ORDER);
                // The parent row is inserted after sorting so it always stays at index 0.
                filePaths.add(0,parent);
                fileNames.add(0, parentPath);
                // Tick states are sized to the full row count, including the parent row.
                folderAdapter.resetCheckedStates(fileNames.size());
                listView.setAdapter(folderAdapter);
                // Invalidating the menu makes updateOptionsMenu run against the new list.
                invalidateOptionsMenu();

            }

    }



    /**
     * On OK, deletes each ticked track's file and then its media-store entry, reporting each
     * outcome separately.
     */
    private void showDeleteTracksDialog() {
        // custom dialog layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));
        TextView msgText = (TextView) dialog.findViewById(R.id.commentText);
        msgText.setText(getString(R.string.sure));

        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {

                int idMatch;
                String audioId;
                String path;
                File filePath = null;
                ArrayList<Boolean> checks = folderAdapter.getCheckedStates();

                // Starts at 1 to skip the parent row.
                for (int i = 1; i < filePaths.size(); i++) {

                    if (checks.get(i)) {
                        path = filePaths.get(i);
                        // The listed path is mapped to a media-store id and back to a path, so the
                        // file deleted is the one the media store reports.
                        audioId = mediaStoreHelper.findAudioIdByPathContaining(context,
                                path);
                        String songPath = mediaStoreHelper.getFilePath(context,
                                audioId);
                        try {
                            // A non-numeric id becomes 0, which skips deletion for that row.
                            idMatch = Integer.parseInt(audioId);
                        } catch (NumberFormatException e1) {
                            idMatch = 0;
                            e1.printStackTrace();
                        }
                        filePath = songPath != null ? new File(songPath) : null;
                       // Deletion goes ahead only for an existing file with a nonzero id.
                       if (filePath != null && filePath.exists() && idMatch != 0 ) {                        try {
                                filePath.delete();
                                // The delete result is judged by exists afterwards; if the file is
                                // still there, a warning is shown and the media-store entry is
                                // kept.
                                if (filePath.exists() == true) {
                                    showMessageBox(getString(R.string.warning),
                                            getString(R.string.unable_to_delete_tracks_from_sdcard)+"\n\r"+filePath.toString());
                                } else {

                                    try {
                                        // The media-store row is removed only after the file is
                                        // gone, and each deletion opens its own message box.
                                        mediaStoreHelper.deleteTrack(context,
                                                idMatch);
                                        showMessageBox(
                                                getString(R.string.attention),
                                                getString(R.string.deleted)+"\n\r"+filePath.toString());

                                        folderAdapter.notifyDataSetChanged();


                                     } catch (Exception e) {
                                        e.printStackTrace();
                                        showMessageBox(getString(R.string.warning),
                                                String.valueOf(e.getMessage()) + "\n\r" + filePath.toString());
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

                try {
                    // Reloading after the loop drops removed files from the list, and the ticks
                    // are then cleared.
                    loadFolder(currentPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                folderAdapter.resetCheckedStates(folderAdapter.getCount());
                folderAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                // Cancel also clears all ticks.
                folderAdapter.resetCheckedStates(folderAdapter.getCount());
                folderAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void onResume() {

        // Reattaches the current adapter and reapplies the background from the preferences each
        // time the activity resumes.
        listView.setAdapter(folderAdapter);

        applyListBackground();
        super.onResume();
    }

    public void updateOptionsMenu(Menu menu) {

        int listCount = filePaths.size();
        // Size 1 means only the parent row is listed. Otherwise the file actions show once any row
        // is playable audio; setting i to listCount ends the loop there.
        if (listCount == 1) {
            hideFileMenuItems(menu);
        } else if(filePaths != null) {
            // Each folder row before the first audio row hides the track actions, so a folder
            // holding only subfolders ends with them hidden.
            for (int i = 1; i < listCount; i++) {
                String fileName = filePaths.get(i);

                // is there an audiofile?
                if (mediaStoreHelper.isPlayableAudio(fileName) == false) {
                    hideFileMenuItems(menu);
                } else {
                    showFileMenuItems(menu);
                    i = listCount;

                }
            }
        }
    }

    /**
     * Hides the three track actions: add to playlist, delete from storage and edit tags.
     */
    public void hideFileMenuItems(Menu menu) {
        menu.findItem(R.id.add_to_playlist).setVisible(false);
        menu.findItem(R.id.android_delete_tracks_from_sdcard).setVisible(false);
        menu.findItem(R.id.android_editmp3).setVisible(false);
    }

    public void showFileMenuItems(Menu menu) {
        menu.findItem(R.id.add_to_playlist).setVisible(true);
        menu.findItem(R.id.android_delete_tracks_from_sdcard).setVisible(true);
        menu.findItem(R.id.android_editmp3).setVisible(true);
    }

    /**
     * Carries the outcome of the background run to the UI thread; playlistId is filled with the
     * playlist's name, which applyResult maps back to an id.
     */
    public class PlaylistResult {
        public String message;
        public String title;
        public String playlistId;
    }

    @Override
    public void onStart() {
        super.onStart();

     }

    @Override
    public void onStop() {
        super.onStop();

     }

    @Override
    protected void onDestroy() {
        // Only a task still running is cancelled, with interruption allowed.
        if (scanTask != null
                && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
            scanTask.cancel(true);
        }
        super.onDestroy();

    }

    /**
     * 'Fire and forget' doingbackground task updates ui using snackbar.
     */
    class GeneratePlaylistTask extends
            AsyncTask<ArrayList<String>, Integer, PlaylistResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PlaylistResult doInBackground(
                java.util.ArrayList<String>... params) {
            // Runs off the UI thread.
            return generatePlaylist(params);
        }

        protected PlaylistResult generatePlaylist(
                java.util.ArrayList<String>... params) {
            int plID;

            // params[0] holds the audio ids and params[1] a one-element list with the playlist id
            // as text, as built by onPlaylistPicked.
            ArrayList<String> audioIds = params[0];
            String playlistId = params[1].get(0).toString();
            PlaylistResult result = new PlaylistResult();
            result.playlistId = null;
            result.title = null;

            try {
                // A non-numeric playlist id leaves plID at 0.
                plID = Integer.parseInt(playlistId);

            } catch (NumberFormatException e1) {
                e1.printStackTrace();
                plID = 0;
            }

            // The name is stored in result.playlistId, and the title records how many ids were
            // requested.
            String name = playlistHelper.getPlaylistName(context,
                    Long.valueOf(Long.parseLong(playlistId)));
            result.playlistId = name;
            result.title = getString(R.string.selected) + " "
                    + audioIds.size() + " " + getString(R.string.Tracks);

            try {
                for (int i = 0; i < audioIds.size(); i++) {
                    String[] search = {
                            audioIds.get(i).toString()
                    };
                    // Each id is queried on its own by _ID.
                    Cursor cursor = mediaStoreHelper
                            .getTracksCursor(context,
                                    MediaStore.Audio.Media._ID + " = ?",
                                    search);
                    if (cursor != null && cursor.getCount() > 0) {
                        // The position is the playlist's track count, re-read for each track, so
                        // tracks are appended in order: with 5 tracks present the next goes at 5
                        // and the one after at 6.
                        int pos = playlistHelper.getTrackCount(context,
                                plID);
                        int keyIDIndex = cursor
                                .getColumnIndex(MediaStore.Audio.Media._ID);
                        cursor.moveToFirst();
                        String songID = cursor.getString(keyIDIndex);
                        // set trackposition in playlist here
                        playlistHelper.addTrackToPlaylist(context, songID,
                                plID, pos);
                    } else {
                        // A missing last track deletes the playlist only while it is still empty,
                        // and sets the no_tracks message. The loop goes on with the remaining ids.
                        if (i == audioIds.size() - 1
                                && playlistHelper.getTrackCount(context, plID) == 0) {
                            playlistHelper
                                    .deletePlaylistById(context, playlistId);
                        }
                        // Set whenever any id has no media-store row.
                        result.message = context.getString(R.string.no_tracks);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception replaces the title with its message and stops the loop; tracks
                // already added stay in the playlist.
                result.title = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(PlaylistResult result) {
            // Runs on the UI thread, so the title and dialogs can be changed here.
            applyResult(result);
        }

        protected void applyResult(PlaylistResult result) {

            long playlistId = 0;

            // playlistId holds the name here; null leads to the no-tracks message.
            if (result.playlistId != null) {
                if (result.title != null) {
                    setTitle(result.title);
                    showSnackbar(getString(R.string.generate_playlist));
                }
                // The name is mapped back to an id, and 0 means no playlist was found, which gives
                // the no-music message.
                playlistId = playlistHelper.getPlaylistIdByName(context,
                        result.playlistId);

                if (playlistId == 0) {
                    showMessageBox(getString(R.string.attention),
                            getString(R.string.no_music));
                } else if (preferences.isM3uExportEnabled(context)) {

                }
            } else {
                showMessageBox(context.getString(R.string.attention),
                        getString(R.string.no_tracks));
            }
        }
    }

    /**
     * False when no folder has loaded yet; otherwise true if any tick state is set.
     */
    public boolean hasSelection() {
        boolean hasChecked = false;
        if (folderAdapter != null) {
            hasChecked = folderAdapter.getCheckedStates()
                    .contains(true);
        }
        return hasChecked;
    }

    /**
     * Each call adds a new dialog under the tag "messageBox", so several can stack up, for example
     * one per deleted track.
     */
    public void showMessageBox(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", message);
        FragmentManager fm = getSupportFragmentManager();
        MessageBoxDialogFragment messageDiag = new MessageBoxDialogFragment();
        messageDiag.setArguments(bundle);
        messageDiag.show(fm, "messageBox");
    }

    /**
     * Saves the current folder as the local music folder, which onCreate and the preferred-folder
     * menu item load.
     */
    public void showMusicFolderDialog() {
        // custom dialog layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.pref_local_music_folder));
        TextView msgText = (TextView) dialog.findViewById(R.id.commentText);
        final String defaultMusicFolder = getString(R.string.pref_music_folder_title);
        msgText.setText(defaultMusicFolder + "\n\r" + currentPath);

        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {

                preferences.setLocalMusicFolder(context, currentPath);
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Saves the current folder as the export folder without checking whether it is writable.
     */
    public void showExportFolderDialog() {
        // custom dialog layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.pref_export_folder_title));
        TextView msgText = (TextView) dialog.findViewById(R.id.commentText);
        final String exportFolderText = getString(R.string.pref_export_folder_dialogTitle);
        msgText.setText(exportFolderText + "\n\r" + currentPath);

        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {

                preferences.setLocalExportFolder(context, currentPath);
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showM3uExportDialog() {
        // custom dialog layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.pref_m3u_export_folder_title));
        TextView msgText = (TextView) dialog.findViewById(R.id.commentText);
        final String m3uExportText = getString(R.string.pref_m3u_export_folder_dialogTitle);
        msgText.setText(m3uExportText + "\n\r" + currentPath);

        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {

                File path = new File(currentPath);
                // Only a writable folder is saved, and a trailing slash is added when it is
                // missing: "/sdcard/Playlists" is stored as "/sdcard/Playlists/".
                if (path.canWrite() == true) {
                    preferences.setM3uExportFolder(context, currentPath.endsWith("/") ? currentPath : currentPath + "/");
                } else {
                    showSnackbar(getString(R.string.error_write_folder));
                }
               dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Sets the background color from the preferences, else the shadow drawable.
     */
    public void applyListBackground() {
        // Stays 0 if the saved text cannot be parsed, which gives a fully transparent background.
        int color = 0;
        // from prefs
        if (preferences.isBackgroundNewSelected(context)) {
            String sColor = preferences.getNewBackgroundSelected(context);

            try {
                // Parsed as a long and then cast, so an unsigned ARGB value above
                // Integer.MAX_VALUE still fits: "4294901760" (0xFFFF0000) becomes -65536.
                color = (int) Long.parseLong(sColor);

            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }

            listView.setBackgroundColor(color);
        }else{
            Resources src = context.getResources();
            // The drawable is looked up by name; getIdentifier returns 0 when no such resource
            // exists.
            int resID = src.getIdentifier("shadow_left", "drawable", context.getPackageName());
        	 listView.setBackgroundResource(resID);
        }
    }

    private void showSnackbar(String message) {
        // Anchored to the activity's content root and shown for the long duration.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Called when a playlist was picked, adds the tracks in the background.
     */
    @Override
    public void onPlaylistPicked(String playlistName, String playlistId,
            ArrayList<String> fileAudioIds, boolean external) {

            // A null id or "0" is rejected with a snackbar and no task is started.
            if ((playlistId != null) && !"0".equals(playlistId)) {

                String[] playlistIds = {
                        playlistId
                };

               // The id is wrapped in a list because all AsyncTask parameters share one type.
               ArrayList<String> playlistIdList = new ArrayList<String>(
                        Arrays.asList(playlistIds));

                // Stored so onDestroy can cancel it; each pick starts a new task and does not
                // cancel the one before.
                scanTask = new GeneratePlaylistTask();
                scanTask.execute(fileAudioIds, playlistIdList);
            } else {
                showSnackbar(getString(R.string.invalid));
            }
    }

    private boolean hasWritePermission() {
        // True only when WRITE_EXTERNAL_STORAGE is currently granted.
        boolean hasWritePermission =  (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    return hasWritePermission;
        }

    private void ensureWritePermission () {

        // Holds the result of the rationale check, not the grant state; the request below is made
        // in every case.
        boolean permissionGranted = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
        if (permissionGranted) {
                }

        requestWritePermission();
    }

    private void requestWritePermission() {

        // Asks for WRITE_EXTERNAL_STORAGE with request code 123.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               permissionRequestCode);
    }

}
