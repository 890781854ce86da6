/*
 * Browses an SMB share through jcifs, using the server, share and credentials stored under
 * shareDetails. loadRootPath builds the share's root URL, and refreshListing either asks for
 * missing share details or starts a ListLoadTask. That task lists the folder off the main thread
 * and hands the result to showListing, which rebuilds the index-paired displayNames and fullPaths
 * lists and the adapter. Clicks on folders move currentFolder and reload the list. A long-press
 * records selectedPath and opens the playlist-name dialog, whose callback writes the selected
 * audio entries, rewritten by translatePath, into a new playlist file.
 */
package com.weldelix.newplaylistmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Lists an SMB share one folder at a time, showing only readable subfolders and files the audio
 * filter accepts. Long-pressing an entry asks for a playlist name, and onPlaylistSelected then fills
 * that playlist from the entry.
 */
public class browseShareFolderActivity extends AppCompatActivity implements CollectShareDetailsDialog.ShareDetailsListener, FolderShareDialog.OnPlaylistSelectedListener {

    private String screenName = "browseShareFolderAct";
    private ListLoadTask loadTask;
    private ListView folderList;
    private String shareName;
    private String serverIp;
    private String userName;
    private String password;
    /**
     * Paired by index with fullPaths: entry i is the shown text and fullPaths entry i is its SMB
     * URL. Index 0 is the current folder itself, shown as "../name".
     */
    private List<String> displayNames = null;
    private List<String> fullPaths = null;
    /**
     * The share's top URL, set by loadRootPath.
     */
    private String rootFolder;
    /**
     * The folder being listed. It is also stored as a default folder from the options menu and
     * used as the parent of new folders.
     */
    private String currentFolder;
    private final Context context = this;
    private ShareFolderAdapter folderAdapter;
    private ProgressDialog progressDialog;
    /**
     * The entry picked by long-press, or the root after loadRootPath; onPlaylistSelected reads it
     * later.
     */
    private String selectedPath;
    private FirebaseAnalytics analytics;
    private MediaStoreHelper audioFilter = new MediaStoreHelper();
    /**
     * Matches if any one of $ ^ & ( ) ; % # = + occurs in a typed folder name.
     */
    private static Pattern invalidCharsPattern = Pattern.compile("[$^&();%#=\\+]");
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private CollectShareDetailsDialog shareDialog = new CollectShareDetailsDialog();
    PlaylistFileManager playlistManager = new PlaylistFileManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_folders);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(this, screenName, null);
        Bundle bundle = new Bundle();
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);

        // Enable strict mode policy to allow network connections on main thread
        folderList = (ListView) findViewById(android.R.id.list);
        // permitAll also lets showAddFolderDialog and onPlaylistSelected make their SMB calls
        // directly on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        loadRootPath();
        // applyBackground uses folderList, so folderList must be looked up before this call.
        applyBackground();
        registerForContextMenu(folderList);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String displayName = displayNames.get(position);
                String clickedPath = fullPaths.get(position);
                // An entry whose path equals rootFolder is never opened, which keeps navigation
                // inside the share.
                if (!clickedPath.equals(rootFolder)) {
                    if(!audioFilter.isAudioFile(displayName)) {// Only navigate into folders, not playable items
                        currentFolder = clickedPath;
                        // The parent entry's path is the current folder itself, so it is cut back
                        // one level. For example, .../share/music/ loses its trailing slash and
                        // then everything after the last "/", leaving .../share/.
                        if (displayName.contains("../")) {
                            if (currentFolder.endsWith("/")) {
                                currentFolder = fullPaths.get(position).substring(0, fullPaths.get(position).length() - 1);
                                currentFolder = currentFolder.substring(0, currentFolder.lastIndexOf("/") + 1);
                            } else {
                                currentFolder = currentFolder.substring(0, currentFolder.lastIndexOf("/") + 1);
                            }
                        }
                        setTitle(currentFolder);
                        // refreshListing only starts the background load, and showListing installs
                        // the new adapter when it finishes; the adapter set on the next line is
                        // still the previous one.
                        refreshListing();
                        folderList.setAdapter(folderAdapter);
                    }
                }
            }
        });

        folderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPath = fullPaths.get(position);

                if (selectedPath.contains("../")) {
                    selectedPath = selectedPath.substring(3, selectedPath.length());
                }

                FolderShareDialog shareFile = new FolderShareDialog();

                Bundle bundle = new Bundle();
                // The dialog gets a folder name. For a folder URL ending in "/", the text before
                // that slash ends in the folder's own name; for a file, it ends in the containing
                // folder's name. So .../music/ and .../music/a.mp3 both give music.
                int cut = selectedPath.lastIndexOf("/");

                String entry = selectedPath.substring(0, cut);

                if (entry != null){
                    bundle.putString("path", entry.substring(entry.lastIndexOf("/") + 1, entry.length()));
                    shareFile.setArguments(bundle);
                    shareFile.show(getSupportFragmentManager().beginTransaction(), "sharediag");
                }

                return true;
            }
        });
        folderList.setFastScrollEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.set_share_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // set options menu invisible if SMB shares are disabled.
        if (!preferences.isPlaylistCopyEnabled(context)) {
            // Hides the three items that store folders or create one when playlist copying is off.
            menu.findItem(R.id.default_smbmusic_folder).setVisible(false);
            menu.findItem(R.id.set_playlist_default_folder).setVisible(false);
            menu.findItem(R.id.addfolder).setVisible(false);
        }

        return true;
    }

    /* Handles item selections */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.addfolder:
                showAddFolderDialog();
                break;

            case R.id.default_smbmusic_folder:
                // Stored as the music folder prefix that translatePath replaces with "../".
                preferences.setNasMusicFolder(context, currentFolder);
                showMessage(getString(R.string.information), getString(R.string.default_nas_folder_set) + "\n\r" + currentFolder);
                break;

            case R.id.set_playlist_default_folder:
                preferences.setNasPlaylistFolder(context, currentFolder);
                showMessage(getString(R.string.information), getString(R.string.default_playlist_folder_set) + "\n\r" + currentFolder);
                break;

            case R.id.set_share_details:
                shareDialog.show(getSupportFragmentManager(), "shareDiag");
                break;

            case R.id.share_refresh:
                // Rereads the stored settings and lists the share from the root again.
                loadRootPath();
                break;

            case R.id.help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.smbshares_url))));
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /*
     * Inner Class to load a listing of the SMB share in a background asynchronous task
     */

    private class ListLoadTask extends AsyncTask {
        // The folder's entries, or the error that listing them gave, read in the background for
        // showListing.
        SmbFile[] entries;
        SmbException listError;

        @Override
        protected Object doInBackground(Object[] params) {
            // params must be {user, password, folder} in that order, as refreshListing passes
            // them.
            SmbFile shareDir = loadShare((String[]) params);
            try {
                if (shareDir != null) {
                    // Listing happens here, off the main thread. An error is kept in listError for
                    // showListing, and the folder is returned even if listing failed.
                    entries = shareDir.listFiles();
                }
            } catch (SmbException e) {
                listError = e;
            }
            return shareDir;
        }

        @Override
        protected void onPostExecute(Object result) {
            showListing((SmbFile) result);
        }

        /* Displays a notification that the data is being loaded */

        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the field so showListing can dismiss it. Cancelling only closes the dialog;
            // nothing here stops the task.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(context.getString(R.string.connecting) + " " + context.getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);

            progressDialog.show();
        }

        /* Loads the requested folder */

        protected SmbFile loadShare(String... params) {
            String user = params[0];
            String pass = params[1];
            String path = params[2];
            NtlmPasswordAuthentication authentication = createAuthentication(user, pass);
            // Returns null only when the URL is malformed.
            return openSmbFolder(path, authentication);
        }

        /* Shows a directory listing in the ListView */

        protected void showListing(SmbFile shareDir) {
            // Hide progress dialog if poossible
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Fresh lists replace the old ones on every load, so entries added by
            // showAddFolderDialog last only until the next listing.
            displayNames = new ArrayList<String>(); // Will contain folder and audio file names
            fullPaths = new ArrayList<String>(); // Will contain full paths
            String parentDir = null;
            try {
                // A null shareDir from a malformed URL also throws here. The error message is
                // shown and the method returns before the adapter changes.
                parentDir = shareDir.getName();
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(getString(R.string.warning), getString(R.string.connection_error) + " " + serverIp + "/" + shareName + "\n" + e.getMessage());
                e.printStackTrace();
                return;
            }
            if (parentDir != null) {
                if (parentDir.endsWith("/")) {
                    // A folder name such as music/ is shown as ../music for the parent entry.
                    parentDir = "../" + parentDir.substring(0, parentDir.length() - 1);
                }

                String fullPath = shareDir.getPath();

                try {
                    if (listError != null) {
                        // Rethrowing routes a listing error to the same message as a failure on a
                        // single entry. The list then holds only the parent entry.
                        throw listError;
                    }
                    for (SmbFile f : entries) {
                        // Subfolders are kept only when readable.
                        if (f.isDirectory()) {
                            if (f.canRead()) {
                                fullPaths.add(shareDir.getPath() + f.getName());
                                displayNames.add(f.getName());
                            }
                        } else { // Add only audio files for every other file type
                            if (audioFilter.isAudioFile(f.getName())) {
                                fullPaths.add(shareDir.getPath() + f.getName());
                                displayNames.add(f.getName());
                            }
                        }
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.warning), getString(R.string.connection_error) + " " + serverIp + "/" + shareDir.getName() + "\n" + e.getMessage());
                }

                Collections.sort(displayNames, new Comparator() { // Sorting by display name, not by full path (effectively sorts by folder name)
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNames((String) o1, (String) o2);
                    }

                    public int compareNames(String string1, String string2) {
                        return string1.compareToIgnoreCase(string2);
                    }
                });

                // The two lists are sorted separately. Every full path is the same folder URL
                // followed by the name, so the case-insensitive order matches and the index
                // pairing survives.
                Collections.sort(fullPaths, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNames((String) o1, (String) o2);
                    }

                    public int compareNames(String string1, String string2) {
                        return string1.compareToIgnoreCase(string2);
                    }
                });

                fullPaths.add(0, fullPath); // Insert the parent folder as the first entry in the list
                displayNames.add(0, parentDir); // Same for the display names
            }
            ListView casted;
            casted = (ListView) findViewById(android.R.id.list);
            // The adapter only sees displayNames; the click handlers map positions to fullPaths.
            folderAdapter = new ShareFolderAdapter(browseShareFolderActivity.this, displayNames);
            casted.setAdapter(folderAdapter);
        }
    }

    /*
     * Converts share network paths to the paths written into playlists
     */

    public String translatePath(String path) {
        String result = "";
        // Three modes, checked in order. With the NAS option, every occurrence of the stored music
        // folder becomes "../": folder X/music/ and path X/music/rock/a.mp3 give ../rock/a.mp3.
        if (preferences.isSmbM3uNasEnabled(context)) {
            loadShareSettings();
            result = path.replace(preferences.getNasMusicFolder(context), "../");
            if (preferences.isSmbOsEnabled(context)) { // Windows path separators
                result = result.replace("/", "\\");
            }
        } else if (preferences.isSmbM3uNoShareEnabled(context)) {
            loadShareSettings();
            result = path.replace("//", "").replace(serverIp, "").replace("smb:", "..");
            if (preferences.isSmbOsEnabled(context)) { // Windows path separators
                result = result.replace("/", "\\");
            }
        } else {
            /* remove the protocol prefix */
            if (preferences.isSmbM3uEnabled(context)) {
                // Leaves //SERVER/share/a.mp3, which backslash separators turn into
                // \\SERVER\share\a.mp3.
                result = path.replace("smb:", "");
                if (preferences.isSmbOsEnabled(context)) { // Windows path separators
                    result = result.replace("/", "\\");
                }
            } else {
                result = path;
            }

            // This branch does not call loadShareSettings and relies on the serverIp loaded
            // earlier. A configured server name replaces every occurrence of the address.
            if (preferences.isServerNameEnabled(context)) {
                String newServer = preferences.getServerName(context);
                if (newServer != null && newServer.length() > 0) {
                    result = result.replace(serverIp, newServer);
                }
            }
        }
        return result;
    }

/*
 * Shows a dialog to create a new subfolder, given by the user, inside the current SMB folder
 */

    public void showAddFolderDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.cancel_ok_input_dialog);
        dialog.setTitle(getString(R.string.addfolder));

        TextView commentView = dialog.findViewById(R.id.commentText);
        commentView.setText(getString(R.string.addfoldermessage));
        final EditText dialogEdit = dialog.findViewById(R.id.editText);
        Button dialogButton = dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailing slash makes the entry a folder URL. Only the typed name is checked
                // for invalid characters.
                String entry = currentFolder + dialogEdit.getText().toString() + "/";
                if (hasInvalidChars(dialogEdit.getText().toString())) {
                    showSnackbar(getString(R.string.invalidentry));
                    dialogEdit.setText("");
                } else {
                    // An empty name closes the dialog without any change. The dialog is dismissed
                    // after every OK press, including after invalid input.
                    if (dialogEdit.getText().length() > 0) {
                        SmbFile dir = openSmbFolder(entry, createAuthentication(userName, password));
                        if (dir != null) {
                            try {
                                // An existing folder is left alone, and the lists are not changed.
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                    // The new folder is appended unsorted to both lists and
                                    // becomes the NAS playlist folder; the next listing puts it in
                                    // order.
                                    fullPaths.add(entry);
                                    displayNames.add(dialogEdit.getText().toString() + "/");
                                    folderAdapter.notifyDataSetChanged();
                                    folderList.setAdapter(folderAdapter);
                                    preferences.setNasPlaylistFolder(context, entry);
                                }
                            } catch (SmbException e) {
                                e.printStackTrace();
                                showMessage(getString(R.string.warning), getString(R.string.connection_error) + " " + entry + "\n" + e.getMessage());
                            }
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        Button cancelButton = dialog.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /*
     * Opens a SMB URL and returns it as an SmbFile
     */

    public SmbFile openSmbFolder(String folder, NtlmPasswordAuthentication authentication) {
        SmbFile result = null;
        try {
            result = new SmbFile(folder, authentication);
            // The listing result is discarded, and a failing listing is only printed. The SmbFile
            // is still returned, so only a malformed URL yields null.
            SmbFile[] all = result.listFiles();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * Loads the root folder of a SMB share
     */

    private void loadRootPath() {
        loadShareSettings();
        currentFolder = "smb://" + serverIp + "/" + shareName + "/";
        rootFolder = currentFolder;
        // Resets navigation and the long-press selection to the share root.
        selectedPath = rootFolder;
        refreshListing();
    }

    /*
     * Refreshes the listview of the currently selected directory
     */

    public void refreshListing() {
        // Share address and name are required, while credentials may be null. If the details
        // dialog is already open, a warning is shown instead of opening it again.
        if (serverIp == null || shareName == null || serverIp.length() == 0 || shareName.length() == 0) {
            if (shareDialog.isVisible()) {
                showMessage(getString(R.string.warning), getString(R.string.incomplete));
            } else {
                shareDialog.show(getSupportFragmentManager(), "Diag");
            }
        } else {
            loadTask = new ListLoadTask();
            loadTask.execute(new String[]{userName, password, currentFolder});
        }
    }

    /*
     * Displays a dialog with a warning or notification message
     */

    public void showMessage(String title, String message) {
        Bundle arguments = new Bundle();
        arguments.putString("Title", title);
        arguments.putString("Message", message);

        FragmentManager mgr = getSupportFragmentManager();
        MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(mgr, "messageBox");
    }

    /*
     * Loads the settings of the SMB share from persistent storage
     */

    public void loadShareSettings() {
        // Missing keys give null, which refreshListing treats as incomplete details.
        SharedPreferences prefs = getSharedPreferences("shareDetails", MODE_PRIVATE);
        shareName = prefs.getString("share", null);
        serverIp = prefs.getString("ip", null);
        userName = prefs.getString("user", null);
        password = prefs.getString("password", null);
    }

    /* Creates a NtlmPasswordAuthentication from the user-supplied credentials */

    public NtlmPasswordAuthentication createAuthentication(String userName, String password) {
        // No domain is passed, only the user name and password.
        return new NtlmPasswordAuthentication(null, userName, password);
    }

    /* Checks the user-supplied string for invalid characters according to the pre-compiled pattern */

    public boolean hasInvalidChars(String entry) {
        Matcher matcher = invalidCharsPattern.matcher(entry);

        // find() succeeds on a match anywhere in the string, so "rock&roll" is rejected.
        return matcher.find();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a background changed in settings shows on return.
        applyBackground();

        super.onResume();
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
        super.onDestroy();
    }

    private void showSnackbar(String message) {
        final Snackbar snack = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snack.show();
    }

    public void applyBackground() {
        if (preferences.isBackgroundNewSelected(context)) {
            String bgcolor = preferences.getNewBackgroundSelected(context);
            long hexValue = 0;
            try {
                // The stored color is a decimal number. Casting to int keeps the low 32 bits as
                // the color value, and an unparseable string leaves 0, which is fully transparent.
                hexValue = Long.parseLong(bgcolor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int intValue = (int) hexValue;
            folderList.setBackgroundColor(intValue);
        } else {
            // Looks up the drawable by name; getIdentifier returns 0 if no such drawable exists.
            int id = context.getResources().getIdentifier("shadow_left", "drawable", context.getPackageName());
            folderList.setBackgroundResource(id);
        }
    }

    @Override
    public void onSharesConfirmed() {
        // Called when the share details are confirmed, so listing restarts from the new root.
        loadRootPath();
    }

    @Override
    public void onPlaylistSelected(String newPlaylistName) {
        boolean success = false;
        // selectedPath is the long-pressed entry, or the root if nothing was long-pressed since
        // the last root load.
        SmbFile share = openSmbFolder(selectedPath, createAuthentication(userName, password));
        File playlist = null;
        try {
            playlist = playlistManager.createSmbPlaylistFile(newPlaylistName, context);
            if (playlist != null) {
                if (share.isDirectory()) {
                    // Only audio files directly inside the folder are added; subfolders are not
                    // descended into. Folder paths from the listing end with "/", so appending a
                    // child's name gives its full URL.
                    for (SmbFile child : share.listFiles()) {
                        if (!child.isDirectory() && child.isFile()) {
                            if (audioFilter.isAudioFile(child.getName())) {
                                String entry = translatePath(selectedPath + child.getName());
                                playlistManager.appendLine(playlist, entry);
                                success = true;
                            }
                        }
                    }
                    if (success) {
                        showSnackbar(getString(R.string.tracks_added));
                        Bundle bundle = new Bundle();
                        bundle.putString("CREATE_SMB", "Create_SMB");
                        bundle.putString("SOURCE", share.toString());
                        analytics = FirebaseAnalytics.getInstance(context);
                        analytics.logEvent("CREATE_SMB", bundle);
                    } else {
                        // If no track was written, the new playlist file is deleted while it is
                        // still empty.
                        showSnackbar(getString(R.string.no_mp3));
                        if (playlist != null) {
                            if (playlist.exists() && playlist.length() == 0) {
                                try {
                                    playlist.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (share.isFile() && audioFilter.isAudioFile(share.getName())) {
                    // A single audio file becomes a one-line playlist; any other entry adds
                    // nothing.
                    String entry = translatePath(selectedPath);
                    playlistManager.appendLine(playlist, entry);
                    showSnackbar(getString(R.string.tracks_added));
                }
            }
        } catch (SmbException e) {
            e.printStackTrace();
            showMessage(getString(R.string.warning), getString(R.string.connection_error) + " " + selectedPath + "\n" + e.getMessage());
            // After an SMB failure the playlist is deleted only if nothing was written, so a
            // partly filled playlist stays.
            if (playlist != null && playlist.exists() && playlist.length() == 0) {
                playlist.delete();
            }
        }
    }
}
