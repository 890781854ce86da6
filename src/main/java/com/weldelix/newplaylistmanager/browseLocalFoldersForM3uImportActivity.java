/*
 * Lets the user browse local folders and import a chosen .m3u or .m3u8 file as a media store
 * playlist. loadDirectory fills a list of display names for the adapter and a list of paths that
 * the click listener reads by position, with a parent entry at index 0. Clicking a folder loads
 * it, while clicking a playlist file starts an ImportTask, which runs importM3uFile on a worker
 * thread. The result is then shown as a notification that opens the import log, or as a snackbar
 * with the error, and onDestroy cancels an import still running.
 */
package com.weldelix.newplaylistmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class browseLocalFoldersForM3uImportActivity extends android.support.v7.app.AppCompatActivity {

    // GUI Widgets.
    private ListView listView;
    private LocalFolderAdapter adapter;

    /**
     * Both lists are rebuilt on each loadDirectory call; the click listeners read filePaths by the
     * clicked position.
     */
    private List<String> fileNames = null;
    private List<String> filePaths = null;

    /**
     * Holds the folder being shown after loadDirectory, or the playlist file chosen by a click
     * just before an import starts.
     */
    private String currentPath;

    /**
     * Kept so onDestroy can cancel it; only the most recent import is referenced.
     */
    private ImportTask importTask;

    private final Context context = this;
    final private MediaStoreHelper audioFilter = new MediaStoreHelper();
    final private PlaylistFileManager playlistFileManager = new PlaylistFileManager();
    final private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    /**
     * Reused by showImportResult for the notification shown after a successful import.
     */
    android.support.v7.app.NotificationCompat.Builder dialogBuilder;

    private FirebaseAnalytics analytics;
    /**
     * Used as the analytics screen name, the event name, and both key and value of the event
     * parameter.
     */
    private String screenName = "brwsLclFldrsFrM3uImprt";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_folders);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(this.context);
        analytics.setCurrentScreen(this, screenName, null);
        Bundle params = new Bundle();
        params.putString(screenName, screenName);
        analytics.logEvent(screenName, params);

        listView = (ListView) findViewById(android.R.id.list);

        // attempts to load the folder according to the path saved in the defaults activity
        try {
            // Starts in the folder stored in preferences; if loading throws, the list stays empty
            // until the user picks a location from the menu.
            loadDirectory(preferences.getM3uExportFolder(context));
        } catch (IOException e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i matches filePaths, where position 0 is the parent-folder entry added by
                // loadDirectory.
                File file = new File(filePaths.get(i));

                if (file.isDirectory()) {// if directory, browse
                    // Unreadable folders are ignored, so clicking them does nothing.
                    if (file.canRead())
                        try {
                            loadDirectory(filePaths.get(i));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                } else {// in this case it is a m3u file
                    currentPath = ""; //reset the value
                    currentPath = filePaths.get(i);

                    // Strips the first three characters when the path contains "../", so
                    // "../x.m3u" becomes "x.m3u".
                    if (currentPath.contains("../")) {
                        currentPath = currentPath.substring(3, currentPath.length());
                    }

                    // Only playlist extensions start an import; anything else, such as the empty
                    // parent path at the root, is ignored.
                    if (currentPath.endsWith(".m3u") || currentPath.endsWith(".m3u8")) {
                        importTask = new ImportTask();
                        importTask.execute(new String[]{currentPath});
                    }

                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press, so it has no effect.
                return true;
            }
        });

        applyBackground();     // background theme selector

        // show the home/up button in the action bar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_playlist_menu, menu);
        return true;
    }

    //ActionBar listeners
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home://actionbar home
                // Closes this screen and returns to the previous activity.
                finish();
                break;

            case R.id.internal_sdcard:
                // Browses the primary external storage root, falling back to the preference folder
                // if loading throws.
                final String internalSd = Environment.getExternalStorageDirectory().toString();

                try {// if it is ok, sets that as path
                    loadDirectory(internalSd);

                } catch (IOException e) {// sets the default folder
                    final String defaultPath = preferences.getM3uExportFolder(context);

                    try {
                        loadDirectory(defaultPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;

            case R.id.sdcard:
                // Browses the storage mount point, with the same fallback to the preference
                // folder.
                final String externalSdBase = "/storage";

                try {// if it is ok, sets that as path
                    loadDirectory(externalSdBase);

                } catch (IOException e) {// sets the default folder
                    final String defaultPath = preferences.getM3uExportFolder(context);

                    try {
                        loadDirectory(defaultPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists readable subfolders and .m3u/.m3u8 files of path, sorts both lists case-insensitively,
     * inserts a parent entry at index 0 and installs a new adapter. A path that does not exist
     * still produces a list holding just the parent entry.
     */
    private void loadDirectory(String path) throws IOException {
        this.fileNames = new ArrayList<>();
        this.filePaths = new ArrayList<>();

		/*
		 * The path of the opened folder will be the current folder.
		 */
        this.currentPath = path;

        // The activity title shows the folder being browsed.
        this.setTitle(currentPath);

        File f = null;
        File[] files = null;

        String parent = "";
        String parentStr = "";

        f = new File(path);

        if (f != null) {

            if (f.exists()) {
                // Get the files of the current folder.
                files = f.listFiles();

                // Set the parent folder.
                if (!path.equals("/")) {
                    parent = ".." + path;
                    parentStr = f.getParent();
                } else {
                    parent = "";
                    parentStr = "";
                }

                // listFiles returns null when the folder cannot be listed, and then only the
                // parent entry is shown.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];

                        if (file.isDirectory()) { //is a folder
                            if (file.canRead()) {
                                this.filePaths.add(file.getPath());

                                this.fileNames.add(file.getName());

                            }
                        } else {   // looks for m3u files only

                            if (file.getName().endsWith(".m3u") || file.getName().endsWith(".m3u8")) {
                                this.filePaths.add(file.getPath());

                                this.fileNames.add(file.getName());

                            }

                        }

                    }

                }

            }
            // Sorts names case-insensitively, so "abc.m3u" sorts before "Beta".
            Collections.sort(this.fileNames, new Comparator() {

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareNames((String) obj1, (String) obj2);
                }

                public int compareNames(String n1, String n2) {

                    return n1.compareToIgnoreCase(n2);

                }
            });

            // Sorts paths with the same case-insensitive rule.
            Collections.sort(this.filePaths, new Comparator() {

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareNames((String) obj1, (String) obj2);
                }

                public int compareNames(String n1, String n2) {

                    return n1.compareToIgnoreCase(n2);

                }
            });

            // The parent entry is inserted after sorting so it stays at position 0.
            this.filePaths.add(0, parentStr);
            this.fileNames.add(0, parent);

            this.adapter = new LocalFolderAdapter(this, this.fileNames);
            this.listView.setAdapter(adapter);

            // Clears any checked marks for every row of the new adapter.
            this.adapter.resetCheckedStates(adapter.getCount());

        }

    }


    @Override
    public void onResume() {
        // Reapplied on resume so a background change made in preferences shows when returning
        // here.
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

        if (importTask != null) {
            // Only a running task is cancelled; a finished or pending task is left as it is.
            if (importTask.getStatus() == AsyncTask.Status.RUNNING) {// in case it is being executed
                importTask.cancel(true);

                showSnackbar(getString(R.string.process_killed));

            }
        }

        super.onDestroy();

    }

    private void showSnackbar(final String text) {
        View container = findViewById(android.R.id.content);
        Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Raw AsyncTask whose parameter array holds the playlist path and whose result is an
     * ImportResult.
     */
    private class ImportTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, telling the user the import began.
            showSnackbar(getString(R.string.import_m3u_started));
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doImport((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the value returned by doImport.
            showImportResult((ImportResult) result);
        }


        /**
         * Imports the first path and turns any IOException into an error message. A null message
         * means success, which includes the case where the playlist file no longer exists.
         */
        protected ImportResult doImport(final String... playlistPaths) {
            final String path = playlistPaths[0];

            ImportResult importResult = new ImportResult();
            importResult.errorMessage = null;

            try {

                importM3uFile(path);

            } catch (FileNotFoundException e) {
                importResult.errorMessage = e.getMessage();

                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                importResult.errorMessage = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                importResult.errorMessage = e.getMessage();
            }

            return importResult;
        }

        protected void showImportResult(final ImportResult result) {
            // On success, posts a notification that opens the log file through the app's
            // FileProvider with read permission granted.
            if (result.errorMessage == null) {
                dialogBuilder = new android.support.v7.app.NotificationCompat.Builder(context);
                dialogBuilder.setSmallIcon(R.drawable.playlist);
                dialogBuilder.setAutoCancel(true);

                String logPath = "/" + getString(R.string.default_folder) + "/importErrorLog.txt";
                String fullPath = Environment.getExternalStorageDirectory() + logPath;
                File file = new File(fullPath);

                Uri uri = FileProvider.getUriForFile(context, getApplicationContext()
                        .getPackageName() + ".provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "text/*");
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                dialogBuilder.setContentIntent(pIntent);
                dialogBuilder.setSubText(fullPath);
                dialogBuilder.setContentText(getString(R.string.log_file));

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 111 makes each new import replace the previous notification.
                notificationManager.notify(111, dialogBuilder.build());

            } else {
                showSnackbar(result.errorMessage);
            }

            super.onPostExecute(result);
        }


    }

    /**
     * Rebuilds a playlist named after the file from the file's lines and writes an error log. For
     * "/sdcard/Music/smb_Rock.m3u" the playlist is named "Rock": the part between the last "/" and
     * the last "." is used, with a leading "smb_" removed. Runs on the task's worker thread.
     */
    public void importM3uFile(final String path) throws IOException {

        final String logPath = "/" + getString(R.string.default_folder) + "/importErrorLog.txt";

        File file = new File(Environment.getExternalStorageDirectory() + logPath);
        // The log lives under the app's default folder on external storage; if it cannot be
        // created the import stops with an IOException.
        file.createNewFile();
        if (!file.exists()) {
            showSnackbar(getString(R.string.error_create_file));

            throw new IOException(getString(R.string.error_create_file));
        } else {// if it has been created

            // Opening without append truncates the log, so it only describes the latest import.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            File m3uFile = new File(path);

            if (m3uFile.exists()) {
                FileInputStream fIn = new FileInputStream(m3uFile);
                BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));

                String aDataRow = "";
                int countImported = 0;
                final String playlistName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                String playlistToCreate = playlistName;

                if (playlistName.startsWith("smb_")) {
                    playlistToCreate = playlistName.substring(4, playlistName.length());
                }

                // if the list already exists, delete it first (to update it)
                if (playlistFileManager.findPlaylistId(context, playlistToCreate) != "0") {
                    // An existing playlist with the same name is deleted and recreated, so
                    // importing again replaces its tracks instead of adding to them.
                    playlistFileManager.deletePlaylistByName(context, playlistToCreate);
                }

                // creates the playlist in mediaStore
                playlistFileManager.createPlaylist(context, playlistToCreate);
                // The id of the newly created playlist receives the matched tracks.
                long id = playlistFileManager.getPlaylistIdByName(context, playlistToCreate);

                while ((aDataRow = myReader.readLine()) != null) {
                    // Lines that are not playable audio entries, such as comments, are skipped.
                    if (audioFilter.isPlayableAudio(aDataRow)) {

                        // Backslashes are turned into slashes so that Windows-style paths also
                        // yield a file name. For "C:\Music\a.mp3" the name searched is "a.mp3".
                        aDataRow = aDataRow.replace("\\", "/");
                        final String roughFileName = aDataRow.substring(aDataRow.lastIndexOf("/") + 1);

                        // check if file is present and if so adds it to the playlist
                        String audioId = audioFilter.findAudioIdByPathContaining(context, roughFileName);
                        // A match adds the track at position countImported, so tracks keep file
                        // order among those found; names with no match are written to the log.
                        if (audioId != null) {
                            playlistFileManager.addTrackToPlaylist(context, audioId, id, countImported);
                            countImported++;
                        } else {
                            myOutWriter.append(roughFileName + " - " + getString(R.string.import_error) + "\n\r");
                        }

                    }

                }

                try {
                    // Ends the log with the number of tracks added.
                    myOutWriter.append(countImported + " " + getString(R.string.tracks_added));
                    myReader.close();
                    myOutWriter.close();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void applyBackground() {
        // Uses either a custom color from preferences or the default shadow drawable as the list
        // background.
        boolean isCustomBackground = preferences.isBackgroundNewSelected(context);

        if (isCustomBackground) {
            String colorString = preferences.getNewBackgroundSelected(context);

            long longColor = 0;
            try {
                // The stored color is parsed as a long and cast to int, keeping the low 32 bits as
                // ARGB. "4294901760" gives -65536, opaque red; an unparsable value leaves 0, which
                // is transparent.
                longColor = Long.parseLong(colorString);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            int color = (int) longColor;

            this.listView.setBackgroundColor(color);

        } else {
            // default shadow drawable as background
            int resourceId = context.getResources().getIdentifier("shadow_left", "drawable", context.getPackageName());

            this.listView.setBackgroundResource(resourceId);
        }
    }

    /**
     * Carries the outcome of an import from the worker thread to onPostExecute.
     */
    public class ImportResult {
        public String errorMessage;
    }

}
