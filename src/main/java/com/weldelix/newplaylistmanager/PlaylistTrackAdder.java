package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;

// Adds the selected tracks (all tracks / albums / artist) to a playlist in the background.
public class PlaylistTrackAdder extends android.support.v7.app.AppCompatActivity {
    public AddTracksTask addTask;
    private final PlaylistFileManager	playlistHelper;	//PlaylistManager
    MediaStoreHelper mediaHelper;
    private static String TAG = "Qgenerateclass";
    private   String errorMessage;
    Context context;

    public PlaylistTrackAdder()
    {
        super();
        errorMessage = null;
        mediaHelper = new MediaStoreHelper();
        playlistHelper = new PlaylistFileManager();
    }


    /**
     * playListID reaches the background task as a string. playlistName is only used to look up the
     * id. No task starts when the name is null or the lookup gives 0.
     */
    public String addTracks(Context context,String playlistName,String playListID, ArrayList<String> data, boolean showresult)
    {
        this.context = context;
        long playlistID = 0;

        if (playlistName!= null) {
            playlistID = playlistHelper.getPlaylistIdByName(this.context, playlistName);
        }

            if (playlistID != 0) {
                addTask = new AddTracksTask();
                // The argument order must match what insertTracks reads: id string, name, list of
                // track ids, showresult.
                addTask.execute(playListID, playlistName, data, showresult);


            } //nur für playlist != 0
        return errorMessage;
    }



    private class AddTracksTask extends AsyncTask  {
        // arguments: playlist ID, playlist name, track IDs, show result
        protected Object doInBackground(Object[] bckgrdValue) {

            return insertTracks(bckgrdValue);

        }

        /**
         * After completing the background task the result is applied.
         * @param result here we add info how all worked out
         */
        protected void onPostExecute(Object result)
       {
            applyResult((AddResult) result);
        }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

        /**
         * Appends the tracks to the end of the playlist.
         */
        protected AddResult insertTracks(Object... args)
        {

             // A non-numeric id string throws NumberFormatException here.
             long playlistID = new Long((String) args[0]);
            String playlistName = (String) args[1];
            ArrayList<String> data = (ArrayList<String>) args[2];
           AddResult addResult = new AddResult();
            addResult.label = null;
            addResult.name = playlistName;
            addResult.id = playlistID;
            addResult.export = (Boolean) args[3];

            int selectionSize = data.size();
            // New tracks go after the existing ones. With 5 tracks already present, the third
            // selected track (count 2) is placed at position 7.
            int pos = playlistHelper.getTrackCount(context,playlistID);

            String selection;
            String [] trackIDs = new String [1];
            for (int count = 0; count < selectionSize;count++)
            {
                trackIDs[0] = data.get(count);
                selection = MediaStore.Audio.Media._ID+ "=?"; //insert ID
                // Each id is looked up on its own. Ids not found in the media store are skipped.
                Cursor trackCursor = mediaHelper.getTracksCursor(context, selection,trackIDs);

                String musicId;
                if (trackCursor != null && trackCursor.moveToFirst())
                 {
                       // pos equals last existing position of track in PL
                      musicId = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                      playlistHelper.addTrackToPlaylist(context,musicId,playlistID,pos + count);
                 }
                if (trackCursor != null) trackCursor.close();
              }
              return addResult;
		}

        protected void applyResult(AddResult Pres)
        {
            super.onPostExecute(Pres);

            // The m3u export runs once the tracks are in. An exception here is caught and its
            // message is kept.
            if (Pres.export) {
                try {
                    Pres.error = playlistHelper.exportM3u(context, Pres.id, context.getString(R.string.android));
                } catch (Exception e) {
                    e.printStackTrace();
                    Pres.error = e.getMessage();
                }
            }

            // Only a non-null error replaces the stored message.
            if (Pres.error != null)
            {
                errorMessage = Pres.error;
            }
        }
    }
    public class AddResult {
		public String label;
		public String error;
		public String name;
		public long id;
		public boolean export;
    }

}
