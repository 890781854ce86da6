/*
 * Keeps audio playlists in the Android MediaStore and exports them to .m3u and .csv files on
 * external storage. Playlist rows (create, rename, delete, look up, list) go through
 * MediaStore.Audio.Playlists. Member rows (add, remove, shift, renumber) go through the
 * per-playlist Members URI built from a playlist id. Exports read a cursor from the MediaStore or
 * from PowerampDataManager, pick column indices for that source, then write one entry per row into
 * a folder chosen through the SelectionPreferenceActivity preferences. Name lookups report "no
 * match" as "0" or 0, and callers such as makeUniquePlaylistName and deletePlaylistByName test for
 * that value.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Of what Activity provides, the shown code uses only runOnUiThread, in showToast.
 */
public class PlaylistFileManager extends Activity{

    /**
     * Assigned from FirebaseAnalytics.getInstance just before each export logs its event, so it is
     * not set until an export succeeds.
     */
    private FirebaseAnalytics analytics;

    /**
     * Used only for touchDateModified, which is called after a track is added when the stamp
     * preference is set.
     */
    private final MediaStoreHelper trackCopier = new MediaStoreHelper();

    private final TrackQueries errorReporter = new TrackQueries();

    //Set up shared preferences
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    /**
     * Target for rows of whole playlists; member rows instead use the Members content URI for one
     * playlist id.
     */
    private final Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Inserts audioId at position dropPos by rippling: each row from dropPos on is rewritten to
     * hold the incoming id, and its old AUDIO_ID is carried to the next row. The last carried id
     * is then inserted as a new row. Example: rows A,B,C at 0..2 with X dropped at 1: row 1
     * becomes X (order 1), row 2 becomes B (order 2), then C is inserted with order 3, giving
     * A,X,B,C.
     */
    public void shiftTracksInPlaylist (Context context, long playlistId, String audioId, int dropPos) {
        Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        ContentResolver resolver = context.getContentResolver();

        ContentValues tmpVals = new ContentValues();

        String[] rowtorepl;

        Cursor curComp = queryPlaylistTracks(context, playlistId);

        // An empty playlist takes the else branch, so nothing is written. A dropPos at or past the
        // row count leaves the cursor after the last row, which skips the loop and appends audioId
        // with PLAY_ORDER dropPos.
        if (curComp != null && curComp.moveToFirst()) {
            curComp.moveToPosition(dropPos);

            while (!curComp.isAfterLast()) {
                String playOrder = curComp.getString(curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

                // tmpVals is reused; each put overwrites the previous row's value for that key.
                tmpVals.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                tmpVals.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, dropPos);
                tmpVals.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);

                // The member row is matched by its own _ID, not by AUDIO_ID, so a track listed
                // twice is rewritten only at this position.
                rowtorepl = new String[] {curComp.getString(curComp.getColumnIndex(MediaStore.Audio.Playlists.Members._ID))};

                try {
                    // The row is matched by its own _ID, so only the member row at this position
                    // is rewritten. Failures are only logged and the shift carries on.
                    resolver.update(
                            playlistTracksUri, tmpVals, MediaStore.Audio.Playlists.Members._ID + "=?", rowtorepl);
                } catch (Exception e){
                    e.printStackTrace();
                }

                dropPos++;

                curComp.moveToNext();

                // The AUDIO_ID read from this row before the update becomes the value written into
                // the next row.
                audioId = playOrder;

            }

            // After the loop audioId holds the id pushed off the last row, and dropPos is one past
            // the last order written.
            tmpVals.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
            tmpVals.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, dropPos);
            tmpVals.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);

            try {
                resolver.insert(
                        playlistTracksUri, tmpVals);
            } catch (Exception e){
                e.printStackTrace();
            }

            //done writing, close cursor and exit method
            curComp.close();

        } else if (curComp != null) {
            curComp.close();
        }
    }

    /**
     * A null name writes nothing. No check for an existing playlist of the same name is made here;
     * makeUniquePlaylistName can supply a free one.
     */
    public void createPlaylist (Context context, String name) {
        if (name != null) {
            //get a resolver and values object;
            ContentResolver resolver = context.getContentResolver();

            ContentValues nameValues = new ContentValues(1);

            nameValues.put(MediaStore.Audio.Playlists.NAME, name);

            try {
                resolver.insert(playlistsUri, nameValues);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * index is written as PLAY_ORDER unchanged. Rows already at or after it are not moved;
     * shiftTracksInPlaylist does that.
     */
    public void addTrackToPlaylist(Context context, String trackId, long playlistId, int index) {
        Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        if (context != null) {

            //get a resolver and values object;
            ContentResolver trackresolver = context.getContentResolver();

            ContentValues trackmapvalues = new ContentValues();

            trackmapvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, index);
            trackmapvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId);
            trackmapvalues.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);

            try {
                trackresolver.insert(playlistTracksUri, trackmapvalues);
            } catch (Exception e){
                e.printStackTrace();
            }

            //Only touch the date modified when the preference is set
            if (preferences.isStampSelected(context)) {
                try {
                    // Runs only after the insert attempt; a failure here is logged and does not
                    // undo the inserted row.
                    trackCopier.touchDateModified(trackId, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * If type equals the track_mode string, id is matched as a single audio _ID. Any other type
     * matches it as ALBUM_ID, adding a whole album. Rows get consecutive PLAY_ORDER values
     * starting at index. Example: a three-track album with index 5 gets orders 5, 6 and 7.
     */
    public void addTracksFromSelection(Context context, String id, long playlistId, String type, int index){

        ContentResolver resolver = context.getContentResolver();

        Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        String[] aColEntry = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK};

        String queryTerm;

        if (type.equals(context.getString(R.string.track_mode))){
            queryTerm = MediaStore.Audio.Media._ID + "=?";
        }else {
            queryTerm = MediaStore.Audio.Media.ALBUM_ID + " =?";
        }

        String argConst[] = {id};

        // Sorted by artist, then album, then TRACK cast to an integer, so track 10 follows 9
        // instead of falling between 1 and 2 as a text sort would place it.
        Cursor curToConvert = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, aColEntry, queryTerm, argConst, MediaStore.Audio.Media.ARTIST + " ASC, " + MediaStore.Audio.Media.ALBUM + " ASC , CAST(" + MediaStore.Audio.Media.TRACK + " AS INTEGER) ASC");

        if (curToConvert != null && curToConvert.moveToFirst()) {

            int trackId = curToConvert.getColumnIndex(MediaStore.Audio.Media._ID);

            // Only PLAY_ORDER and AUDIO_ID are put; the playlist is identified by the Members URI
            // alone.
            ContentValues trackmapvalues = new ContentValues();

            // Read once before the loop, so every row in this call uses the same setting.
            boolean shouldTouchDateModified = preferences.isStampSelected(context);

            curToConvert.moveToFirst();
            while (!curToConvert.isAfterLast()) {
                curToConvert.moveToNext();
            }

            curToConvert.moveToFirst();

            while (!curToConvert.isAfterLast()) {
                String curId = curToConvert.getString(trackId);

                trackmapvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, index);
                trackmapvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, curId);

                try {
                    resolver.insert(playlistTracksUri, trackmapvalues);
                } catch (Exception e){
                    e.printStackTrace();
                }

                index++;

                if (shouldTouchDateModified) {
                    try {
                        trackCopier.touchDateModified(curId, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                curToConvert.moveToNext();

            }
            curToConvert.close();
        }
    }

    /**
     * Replaces spaces and each listed punctuation mark with "_", except "*", which becomes "Star".
     * No replacement produces a character replaced later, so the order of the calls does not
     * change the result. Example: "Rock & Roll: Vol.1*" becomes "Rock___Roll__Vol_1Star". The dot
     * is replaced too, so callers add the extension afterwards. A null name throws.
     */
    public String sanitizeFileName (String name) {
        String val;
        val = name.replace(" ","_");
        val = val.replace("\\","_");
        val = val.replace("|","_");
        val = val.replace("<","_");
        val = val.replace(">","_");
        val = val.replace(",","_");
        val = val.replace(".","_");
        val = val.replace(":","_");
        val = val.replace(";","_");
        val = val.replace("'","_");
        val = val.replace("?","_");
        val = val.replace("/","_");
        val = val.replace("@","_");
        val = val.replace("#","_");
        val = val.replace("~","_");
        val = val.replace("!","_");
        val = val.replace("\"","_");
        val = val.replace("£","_");
        val = val.replace("$","_");
        val = val.replace("%","_");
        val = val.replace("^","_");
        val = val.replace("&","_");
        val = val.replace("*","Star");
        val = val.replace("(","_");
        val = val.replace(")","_");
        val = val.replace("-","_");
        val = val.replace("+","_");
        val = val.replace("=","_");
        return val;
    }


    /**
     * Returns null on success and when context is null. Returns a message string when the playlist
     * has no tracks, the name lookup fails, the folder is missing or unwritable, or the file
     * cannot be created. Each track produces an "#EXTINF:duration,artist - album - title" line and
     * a path line, both ending in CRLF. A null src is treated as the android source.
     */
    public String exportM3u (Context context, Long thePlaylist, String src) throws Exception {

        String resultString = null;

        if (src == null){
            src = context.getResources().getString(R.string.android);
        }

        int sReflect = 0;
        int sDisplayName = 0;
        int sArtistName = 0;
        int sDuration = 0;
        int sPlayOrder = 0;
        Cursor curComp = null;

        if (context != null) {
            // Logged before the playlist is read, so an export that later fails is still recorded
            // as a view.
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent()
                    .putContentName("M3U Playlists")
                    .putContentType(src)
                    .putContentId("Playlist"));

            String candidateValue = "tempname";

            // src is compared with resource strings, so callers pass the displayed source name
            // rather than a code.
            if (src.equals(context.getResources().getString(R.string.android))) {

                Uri iplaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", thePlaylist);

                ContentResolver iresolver = context.getContentResolver();

                String[] inCols = new String[]{"_id", MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.DURATION, MediaStore.Audio.Playlists.Members.DATA};

                // No selection or sort order is given; rows come back in the provider's default
                // order.
                curComp = iresolver.query(iplaylist, inCols, null, null, null);

                // Get the valid columns for the completed cursor
                if (curComp == null || !curComp.moveToFirst()){
                    // An empty or null cursor returns no_tracks before any file is created.
                    if (curComp != null) {
                        curComp.close();
                    }
                    return context.getString(R.string.no_tracks);
                }
                sReflect = curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
                sDisplayName = curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
                sArtistName = curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
                sDuration = curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION);
                // sPlayOrder holds the DATA column index, the file path written as each entry's
                // second line.
                sPlayOrder = curComp.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);

                try {
                    // An unknown id makes getPlaylistName return null, which sanitizeFileName
                    // cannot take. That failure lands in the catch, which returns the exception
                    // message.
                    candidateValue = sanitizeFileName(getPlaylistName(context,thePlaylist));
                } catch (Exception e) {
                    // If there's a problem, return the message
                    e.printStackTrace();
                    curComp.close();
                    resultString = e.getMessage();
                    return resultString;
                }

            }else if (src.equals(context.getResources().getString(R.string.poweramp_name))) {

                // The entries cursor and the playlist name both come from PowerampDataManager,
                // keyed by the id as a decimal string.
                PowerampDataManager dataManager = new PowerampDataManager();

                curComp = dataManager.queryPlaylistEntries(context, Long.toString(thePlaylist));

                // Get the valid columns for the completed cursor
                if (curComp == null || !curComp.moveToFirst()){
                    if (curComp != null) {
                        curComp.close();
                    }
                    return context.getString(R.string.no_tracks);
                }
                sReflect = curComp.getColumnIndex("pampalbum");
                sDisplayName = curComp.getColumnIndex("pampname");
                sArtistName = curComp.getColumnIndex("pampartist");
                sDuration = curComp.getColumnIndex("pampduration");
                // For this source the path column is later joined to pampname with "/".
                sPlayOrder = curComp.getColumnIndex("pamppath");

                // This lookup is not wrapped in a try block, so its exceptions propagate out of
                // the method through throws Exception.
                candidateValue = sanitizeFileName(dataManager.getPlaylistName(context ,Long.toString(thePlaylist)));
            }

            // The file is written directly inside this preference folder. strippedPath, derived
            // from the storage root below, is used only for the relative-path rewrite.
            String gen = preferences.getM3uExportFolder(context);

            String writeFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            final File exFolder;
            exFolder = new File(writeFolder);

            File writeDir;
            File writeFile;

            writeDir = new File(gen);

            // The folder is not created here; a missing folder returns file_not_found and a
            // read-only one returns error_create_file. exportCsv, in contrast, creates its folder
            // through ensureFolder.
            if (writeDir.exists() && writeDir.canWrite()) {

                String strippedPath = exFolder.getAbsolutePath();

                String tempFile = "/" + candidateValue + ".m3u";
                // If the file already exists, createNewFile just returns false, and the
                // FileOutputStream opened below truncates it, so a repeat export overwrites the
                // old file.
                writeFile = new File(writeDir + tempFile);
                try {
                    writeFile.createNewFile(); //Write the file
                } catch (Exception e) {
                    // If there's a problem, return the message
                    curComp.close();
                    resultString = e.getMessage();
                    return resultString;
                }

                FileOutputStream fOut = new FileOutputStream(writeFile);
                // No charset is given, so the platform default encoding is used.
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                try {
                myOutWriter.append("#EXTM3U - " + candidateValue + "\r\n");

                curComp.moveToFirst();

                //Obtain the relevant details from the main entry
                while (!curComp.isAfterLast()) {
                    // Values are joined as returned by the cursor. A null column becomes the text
                    // "null", and commas inside names are not escaped.
                    myOutWriter.append("#EXTINF:" + curComp.getString(sDuration) + "," + curComp.getString(sArtistName) + " - " + curComp.getString(sReflect) + " - " + curComp.getString(sDisplayName) + "\r\n");

                    String sPlayOrderTemp;

                    if (src != null && src.equals(context.getResources().getString(R.string.poweramp_name))) {
                        //Include file name if poweramp
                        sPlayOrderTemp = curComp.getString(sPlayOrder) + "/" + curComp.getString(sDisplayName) + "\r\n";
                    }else{
                        sPlayOrderTemp = curComp.getString(sPlayOrder) + "\r\n";
                    }

                    if (preferences.isM3uEnabled(context)) {
                        // When the relative option is on, the storage root is replaced by "..".
                        // Example: with root /storage/emulated/0,
                        // "/storage/emulated/0/Music/a.mp3" becomes "../Music/a.mp3". Every
                        // occurrence in the line is replaced.
                        sPlayOrderTemp = sPlayOrderTemp.replace(strippedPath, "..");
                    }

                    if (preferences.isOsEnabled(context)) {
                        // Runs after the root replacement, so the example above becomes
                        // "..\Music\a.mp3".
                        sPlayOrderTemp = sPlayOrderTemp.replace("/", "\\");
                    }

                    myOutWriter.append(sPlayOrderTemp);

                    curComp.moveToNext();
                }
                } catch (Exception e) {
                    // Both streams are closed before rethrowing, so the caller gets the original
                    // exception while the lines written so far stay on disk.
                    myOutWriter.close();
                    fOut.close();
                    throw e;
                }

                try {
                    // On success the streams are closed and the toast shows the full file path.
                    // The EXPORT_M3U event carries the source name.
                    curComp.close();
                    myOutWriter.close();

                    fOut.close();
                    showToast(context.getString(R.string.written) + " " + writeFile, context);

                    Bundle bundle = new Bundle();
                    bundle.putString("EXPORT_M3U", "Export_M3u");
                    bundle.putString("SOURCE", src == null ? "android" : src);

                    analytics = FirebaseAnalytics.getInstance(context);

                    analytics.logEvent("EXPORT_M3U", bundle);
                } catch (Exception e) {
                // If there's a problem, return the message
                    resultString = e.getMessage();
                    return resultString;
                }
            } else if (!writeDir.exists()) { // Return error message and terminate

                if (curComp != null) {
                    curComp.close();
                }
                resultString = context.getString(R.string.file_not_found);
                return resultString;

            } else if (!writeDir.canWrite()){

                if (curComp != null) {
                    curComp.close();
                }
                resultString = context.getString(R.string.error_create_file);
                return resultString;

            }
        }
        // Reached after a successful write as well as when context is null; callers tell failure
        // apart by a non-null message.
        return null;
    }

    /**
     * Builds the name with toSmbPlaylistName and creates an empty file in the export folder unless
     * one already exists; an existing file is left untouched. Example: "Road Trip" gives
     * "smb_Road_Trip.m3u". Returns null when context is null or createNewFile throws. A missing or
     * unwritable folder still returns the File object, which then refers to no file on disk.
     */
    public File createSmbPlaylistFile (String candidateValue, Context context){
        File writeFile = null;

        if (context != null) {
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent()
                    .putContentName("SMB Playlists")
                    .putContentType("Create")
                    .putContentId("Playlist"));

            File writeDir;

            String gen = preferences.getM3uExportFolder(context);

            candidateValue = toSmbPlaylistName(candidateValue);

            writeDir = new File(gen);
            writeFile = new File(gen + "/" + candidateValue);


            if (writeDir.exists() && writeDir.canWrite()) {

                try {
                    if (!writeFile.exists()) {
                        writeFile.createNewFile(); //Write the file
                    }
                } catch (Exception e) {
                    // If there's a problem, log it and return no file

                    Log.i("Playlist", e.getMessage());

                    writeFile = null;

                }

           }
        }

        return writeFile;

    }

    /**
     * Only the poweramp_name source fills the cursor. Output goes to default_folder under the
     * external storage root, which ensureFolder creates with a .nomedia file. Fields are not
     * quoted, so commas in track, artist and album text become "*". Example: "Earth, Wind & Fire"
     * is written as "Earth* Wind & Fire". Duration, rating, times played and year are written as
     * returned.
     */
    public void exportCsv(Context context, Long thePlaylist, String src) throws Exception {

        int sReflect = 0;
        int sDisplayName = 0;
        int sArtistName = 0;
        int sDuration = 0;
        int sRating = 0;
        int sTimesPlayed = 0;
        int sYear = 0;
        Cursor curComp = null;

            String candidateValue = "tempname";

             if (src.equals(context.getResources().getString(R.string.poweramp_name))) {

                PowerampDataManager dataManager = new PowerampDataManager();

                curComp = dataManager.queryPlaylistEntries(context, Long.toString(thePlaylist));

                // Get the valid columns for the completed cursor
                sReflect = curComp.getColumnIndex("pampalbum");
                sDisplayName = curComp.getColumnIndex("pampnamewithoutnumber");
                sArtistName = curComp.getColumnIndex("pampartist");
                sDuration = curComp.getColumnIndex("pampduration");
                sYear = curComp.getColumnIndex("pampyear");
                sRating = curComp.getColumnIndex("pamprating");
                sTimesPlayed = curComp.getColumnIndex("times_played");

                int sTitleTag = curComp.getColumnIndex("pamptitletag");

                candidateValue = sanitizeFileName(dataManager.getPlaylistName(context, Long.toString(thePlaylist)));

                 // The track column uses the pamptitletag index, replacing the
                 // pampnamewithoutnumber index read above.
                 sDisplayName = sTitleTag;

            }

            // Leading and trailing slashes let the path be appended straight to the storage root,
            // both in ensureFolder and for writeDir below.
            String gen = "/" + context.getString(R.string.default_folder) + "/";

            if (ensureFolder(gen)) {
                String writeFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                final File exFolder;
                exFolder = new File(writeFolder);

                File writeDir;
                File writeFile;

                writeDir = new File(exFolder.getAbsolutePath() + gen);

                String strippedPath = exFolder.getAbsolutePath();

                String tempFile = "/" + candidateValue + ".csv";
                writeFile = new File(writeDir + tempFile);

                // A failure here only shows a toast; the FileOutputStream below still tries to
                // open the file and throws if it cannot.
                try {
                    writeFile.createNewFile(); //Write the file
                } catch (Exception e) {
                    // If there's a problem, show the message
                    showToast(e.getMessage(), context);
                }

                FileOutputStream fOut = new FileOutputStream(writeFile);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                String headerRow = "track,artist,album,duration,rating,times played,year\r\n";

                myOutWriter.append(headerRow);

                curComp.moveToFirst();

                String track;
                String artist;
                String album;
                String duration;
                String rating;
                String timesPlayed;
                String year;

                //Obtain the relevant details from the main entry
                while (!curComp.isAfterLast()) {

                     track = curComp.getString(sDisplayName).replace(",","*");
                     artist = curComp.getString(sArtistName).replace(",","*");
                     album = curComp.getString(sReflect).replace(",","*");
                     duration = curComp.getString(sDuration);
                     rating = curComp.getString(sRating);
                     timesPlayed = curComp.getString(sTimesPlayed);
                     year = curComp.getString(sYear);

                    myOutWriter.append(track + "," + artist + "," + album + "," + duration + "," + rating + "," + timesPlayed + "," + year + "\r\n");

                    curComp.moveToNext();
                }

                // Closing and the success toast share one try block, so a close failure shows its
                // message instead of the written path.
                try {
                    curComp.close();

                    myOutWriter.close();

                    fOut.close();
                    showToast(context.getString(R.string.written) + " " + writeFile, context);

                    Bundle bundle = new Bundle();
                    bundle.putString("EXPORT_CSV", "Export_Csv");
                    bundle.putString("SOURCE", src == null ? "android" : src);

                    analytics = FirebaseAnalytics.getInstance(context);

                    analytics.logEvent("EXPORT_CSV", bundle);
                } catch (Exception e) {
                // If there's a problem, show the message
                    showToast(e.getMessage(), context);
                }
            }
    }

    /**
     * Counts lines that do not start with "#"; blank lines count as entries. Example: a file from
     * exportM3u with two tracks has a header, two EXTINF lines and two paths, giving 2. Names
     * starting with "../" return 0 without reading. A missing file or read error is logged and
     * returns the count reached so far.
     */
    public int countEntriesInM3u (Context context, String thePlaylist) {

        int resultInt = 0;

        if (!thePlaylist.startsWith("../")) {

            String gen = preferences.getM3uExportFolder(context);

            String readFile = gen + "/" + thePlaylist;

            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File(readFile)));

                String line;
                while ((line = reader.readLine()) != null) {
                    // if it begins with a # it's not a line with data
                    if (!line.startsWith("#")){
                        resultInt++;
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultInt;
    }


    /**
     * Spaces become underscores. A name already starting with "smb_" or ending with ".m3u" is
     * returned as is, so applying this twice gives the same result. Example: "Road.m3u" stays
     * "Road.m3u" without a prefix. queryPlaylists filters out these same name patterns.
     */
    public String toSmbPlaylistName(String candidateValue){

        String sNamePattern = candidateValue.replace(" ", "_");

        if (sNamePattern.startsWith("smb_") || sNamePattern.endsWith(".m3u")) {
            return sNamePattern;
        }else{
            return "smb_" + sNamePattern + ".m3u";
        }
    }

    /**
     * relPath is appended directly to the storage root, so it must start with "/". mkdir creates
     * only the last level. A folder that already exists returns true without checking for
     * .nomedia. A newly made folder returns the result of creating its .nomedia file, and false if
     * that throws.
     */
    public boolean ensureFolder(String relPath) {

        boolean success = true;

        File generic;
        File nomediaFile;

        String writeFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        final File exFolder = new File(writeFolder);

        //Create the folder
        generic = new File(exFolder + relPath);
        if (!generic.exists() && generic.mkdir()) {

            //create the no.media file
            String nomediaPath = "/.nomedia";

            nomediaFile = new File(generic + nomediaPath);

            try {
                success = nomediaFile.createNewFile(); //Write the file
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * An empty entry returns false. The lookup is in default_folder, not the preference folder
     * used by exportM3u, and ensureFolder may create that folder as a side effect.
     */
    public boolean playlistFileExists(String entry, Context context){

        boolean result = false;

        if (entry.length() != 0) {

            final String subfolder = "/" + context.getString(R.string.default_folder) + "/";

            if (ensureFolder(subfolder)) {
                String writeFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                final File exFolder = new File(writeFolder + subfolder);

                String strippedPath = exFolder.getAbsolutePath();

                File tempFile = new File(strippedPath + "/" + entry);


                try {
                    if (tempFile.exists()) {
                        result = true;
                    }
                } catch (Exception e) {

                    Log.i("Playlist", e.getMessage());

                }
            }
        }
        return result;
    }

    /**
     * Append a line of text to a file
     */
    public void appendLine (File logFile, String message) {

        // The file is opened in append mode on every call and created if absent. Each message gets
        // CRLF appended, and any exception is dropped silently.
        try {
            //true to set append to file flag
            FileOutputStream outStream = new FileOutputStream(logFile, true);

            OutputStreamWriter log = new OutputStreamWriter(outStream);

            log.append(message + "\r\n");

            log.close();

            outStream.close();

        } catch (Exception e){
        }
    }

    //Delete a playlist by its name
    public void deletePlaylistByName (Context context, String playlistName) {
        //Need to grab the _id of the playlist to delete it

        String foundPlaylistId = findPlaylistId(context, playlistName);

        if (!foundPlaylistId.equals("0")) {//meaning we should delete the playlist

            //get a resolver and values object;
            ContentResolver resolver = context.getContentResolver();

            // findPlaylistId returns the first matching row, so only one playlist is deleted even
            // when several share the name.
            String[] deletionTerms = {foundPlaylistId};

            try {
                resolver.delete(playlistsUri,MediaStore.Audio.Playlists._ID + "=?", deletionTerms);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * No existence check: an unknown id deletes nothing and raises no error.
     */
    public void deletePlaylistById (Context context, String foundPlaylistId) {

        //get a resolver and values object;
        ContentResolver resolver = context.getContentResolver();

        String[] deletionTerms = {foundPlaylistId};

        try {
            resolver.delete(playlistsUri,MediaStore.Audio.Playlists._ID + "=?", deletionTerms);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only playlists returned by queryPlaylists are scanned, so playlists named smb_… or …m3u are
     * never reported. A playlist id is added once, however often the track is listed in it.
     */
    public ArrayList getPlaylistIdsContaining(Context context, long trackId){

        Uri playlistLocation = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        // Creates a new array to store playlists containing track
        ArrayList<String> playlistList = new ArrayList<>();

        Cursor compExisting = queryPlaylists(context);

        //now we query the current track map table for the file
        if (compExisting != null && compExisting.moveToFirst()) {

            compExisting.moveToFirst();

            while (!compExisting.isAfterLast()) {

                long playlistId = compExisting.getLong(compExisting.getColumnIndex(MediaStore.Audio.Playlists._ID));

                // One member query runs per playlist, so the cost grows with the number of
                // playlists times their length.
                Cursor tracksCursor = queryPlaylistTracks(context, playlistId);

                if (tracksCursor != null) {

                    // For an empty playlist isAfterLast is true right after moveToFirst, so the
                    // inner loop is skipped.
                    tracksCursor.moveToFirst();

                    while (!tracksCursor.isAfterLast()) {

                        long newImport = tracksCursor.getLong(tracksCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

                        // Ids are stored as decimal strings; the contains check keeps each
                        // playlist id once.
                        if (newImport == trackId && !playlistList.contains(Long.toString(playlistId))) {
                            playlistList.add(Long.toString(playlistId));
                        }

                        tracksCursor.moveToNext();
                    }

                    tracksCursor.close();
                }


                compExisting.moveToNext();

            }
        }
        if (compExisting != null) {
            compExisting.close();
        }

            return playlistList;

    }

    /**
     * Returns the first matching id as a long. It returns 0 for a null name, no match, or a value
     * that is not a number, since Long.valueOf throws NumberFormatException on null as well.
     * findPlaylistId gives the same answer as a String.
     */
    public long getPlaylistIdByName(Context context, String playlistName) {

        long foundPlaylistId = 0;

        if (playlistName != null) {

            ContentResolver resolver = context.getContentResolver();

            String[] returnedCols = new String[]{MediaStore.Audio.Playlists._ID}; // columns to return
            String[] searchTerm = {playlistName};

            Cursor curExisting = resolver.query(playlistsUri, returnedCols, MediaStore.Audio.Playlists.NAME + " =? ", searchTerm, null);

            if (curExisting != null){

                if (curExisting.moveToFirst()) {

                    int playlistIdIndex = curExisting.getColumnIndex(MediaStore.Audio.Playlists._ID);

                    try {
                        foundPlaylistId = Long.valueOf(curExisting.getString(playlistIdIndex));
                    } catch (NumberFormatException e) {

                        // If there's a problem, return 0
                        e.printStackTrace();

                        foundPlaylistId = 0;

                    }

                }

                curExisting.close();

            }

        }

        return foundPlaylistId;
    }

    /**
     * Returns null when no playlist has this id; exportM3u relies on its catch block for that
     * case.
     */
    public String getPlaylistName(Context context, Long id) {

        String foundPlaylistName = null;

        ContentResolver resolver = context.getContentResolver();

        String[] returnedCols = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}; // columns to return
        String[] searchTerm = {String.valueOf(id)};

        Cursor curExisting = resolver.query(playlistsUri, returnedCols, MediaStore.Audio.Playlists._ID + " =? ", searchTerm, null);

        if (curExisting != null){

            if (curExisting.moveToFirst()) {

                int playlistNameIndex = curExisting.getColumnIndex(MediaStore.Audio.Playlists.NAME);

                foundPlaylistName = curExisting.getString(playlistNameIndex);

                curExisting.close();

            }

        }

        return foundPlaylistName;

    }



    //Get the count of tracks in a playlist by playlist id
    public int getTrackCount(Context context, long playlistId) {
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Cursor queryCursor = context.getContentResolver().query(playlistUri, null,null,null,null);

        int result = 0;

        if (queryCursor != null && queryCursor.moveToFirst()) {

            result = queryCursor.getCount();

        }

        if (queryCursor != null) {
            queryCursor.close();
        }

        return result;
    }

    /**
     * Hides playlists whose names end in ".m3u" or start with "smb_", the names produced by
     * toSmbPlaylistName, and sorts the rest by name. The caller must close the cursor.
     */
    public Cursor queryPlaylists(Context context) {

        // define return columns
        String[] returnedCols = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME};

        //perform the query
        ContentResolver resolver = context.getContentResolver();

        return resolver.query(playlistsUri, returnedCols,
                MediaStore.Audio.Playlists.NAME + " NOT LIKE '%.m3u' AND " + MediaStore.Audio.Playlists.NAME + " NOT LIKE 'smb_%'", null, MediaStore.Audio.Playlists.NAME + " ASC");

    }

    //Populate a cursor with the tracks of a playlist
    public Cursor queryPlaylistTracks(Context context, Long playlistId) {
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        String[] returnedTrackCols = new String[]{
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.DATE_MODIFIED,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Playlists.Members.COMPOSER};

        return context.getContentResolver().query(playlistUri, returnedTrackCols, null,null,null);
    }

    /**
     * Ensure the candidate name is unique by appending a number
     */
    public String makeUniquePlaylistName(Context context, String candidateValue) {

        boolean found;
        int i = 0;
        String compareValue;

        do {

            i++;

            compareValue = candidateValue + " " + i;

            found = !findPlaylistId(context, compareValue).equals("0");

        } while (found);

        return compareValue;
    }

    /**
     * id is the member row _ID, not the AUDIO_ID. Other rows keep their PLAY_ORDER values;
     * renumberPlaylistTracks closes the gap.
     */
    public void removeTrackFromPlaylist(Context context, long playlistId, int id) {

        ContentResolver resolver = context.getContentResolver();

        Uri thePlaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

            String statement = MediaStore.Audio.Playlists.Members._ID + " = " + id;

            try {
                resolver.delete(thePlaylist, statement, null);
            } catch (Exception e){
                e.printStackTrace();
            }

    }

    /**
     * Updates NAME on the row whose _ID matches; no uniqueness check is made against other
     * playlist names.
     */
    public void renamePlaylist(Context context, String newname, long playlistId) {

        ContentResolver resolver = context.getContentResolver();

        ContentValues updateValues = new ContentValues();

        String thePlaylist = null;

        try{
            thePlaylist = Long.toString(playlistId);
        } catch (Exception e){
            e.printStackTrace();
        }

        String[] rowtoupd = {thePlaylist};

        // Update the name of the playlist
        updateValues.put(MediaStore.Audio.Playlists.NAME, newname);

        try {
            resolver.update(playlistsUri, updateValues, MediaStore.Audio.Playlists._ID + " =? ", rowtoupd);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gives the rows PLAY_ORDER 0, 1, 2 and so on, in cursor order. Example: orders 0, 2, 5 become
     * 0, 1, 2. Each row is updated separately, matched by its member _ID.
     */
    public void renumberPlaylistTracks(Context context, long playlistId) {

        Cursor compTracks = queryPlaylistTracks(context, playlistId);

        Uri thePlaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        ContentResolver resolver = context.getContentResolver();

        ContentValues trackmapvalues = new ContentValues();

        if (compTracks != null && compTracks.moveToFirst()) {

            compTracks.moveToFirst();

            int index = 0;

            while (!compTracks.isAfterLast()) {

                int iTrackId = compTracks.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);

                String newId = compTracks.getString(iTrackId);

                String[] rowtoupd = {newId};

                trackmapvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, index);

                try {
                    resolver.update(thePlaylist, trackmapvalues, MediaStore.Audio.Playlists.Members._ID + " =? ", rowtoupd);
                } catch (Exception e){
                    e.printStackTrace();
                }

                index++;

                compTracks.moveToNext();

            }
        }
        if (compTracks != null) {
            compTracks.close();
        }
    }


    /**
     * Returns the first matching _ID as a string, or "0" when the name is null, nothing matches,
     * or the query throws.
     */
    public String findPlaylistId (Context context, String playlistName) {
        //Need to grab the _id of the playlist by its name
        String foundPlaylistId = "0";

        if (playlistName != null) {

            String[] rowToFind = {playlistName};  // name to be matched
            String[] returnedCols = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}; // columns to return

            //perform the query
            ContentResolver resolver = context.getContentResolver();

            try {
                Cursor curExisting = resolver.query(playlistsUri, returnedCols, MediaStore.Audio.Playlists.NAME + " =? ", rowToFind, null);

                if (curExisting != null && curExisting.moveToFirst()) {

                    int playlistIdIndex = curExisting.getColumnIndex(MediaStore.Audio.Playlists._ID);

                    foundPlaylistId = curExisting.getString(playlistIdIndex);

                }

                if (curExisting != null) {
                    curExisting.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        return foundPlaylistId;
    }

    /**
     * Posts the toast through runOnUiThread, so the export methods can call this off the UI
     * thread; the given context, not this Activity, is used to build the toast.
     */
    public void showToast(final String message, final Context context){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
