/*
 * Shows one album, chosen by the "AlbumId" argument: a header with album, artist, year, composer,
 * folder and cover art, above a list of its tracks fed by a CursorLoader. onViewCreated binds the
 * views and calls loadAlbumDetails, which reads the header at once through TrackQueries and starts
 * loader 0. The loader's cursor reaches the list adapter in onLoadFinished. A plain click opens
 * the track details activity, a long click opens the play dialog, and a row's menu button opens a
 * context menu that plays or edits the track. selectedPosition carries the chosen row from those
 * listeners to the menu handlers.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;

public class AlbumDetailsFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Used as the analytics screen name, the event name, and both the key and the value of the
     * event's single parameter.
     */
    private static String TAG = "albumdetails_Dialog";
    public String sortColumn;
    int selectedPosition; // Position of the selected track
    // Columns loaded for each track
    String[] projection;
    private ListView trackList;
    private final int loaderId = 123;
    private long selectedId;
    private TrackQueries queries = new TrackQueries();
    private MediaStoreHelper trackInfo = new MediaStoreHelper();
    private BitmapScaler bitmapScaler = new BitmapScaler();
    private final TimeFormatter formatter = new TimeFormatter();
    private final SelectionPreferenceActivity helper = new SelectionPreferenceActivity();
    private ImageView albumArt = null;
    private TextView artistText = null;
    private TextView titleText = null;
    private TextView albumText = null;
    private TextView trackText = null;
    private TextView selectedText = null;
    private TextView addedText = null;
    private TextView sizeText = null;
    private TextView durationText = null;
    private TextView composerText = null;
    private TextView yearText = null;
    private TextView pathText = null;
    private View rootView;
    private TrackListAdapter adapter;

    /**
     * Title of the row whose menu button was pressed, shown as the context menu header.
     */
    private String selectedAudioId;
    private TrackListAdapter.OnTrackMenuListener clickListener;
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Used to select the columns we want
        projection = new String[]{android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.TRACK, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.COMPOSER, android.provider.MediaStore.Audio.Media.YEAR, android.provider.MediaStore.Audio.Media.DATA, android.provider.MediaStore.Audio.Media.DURATION};
        // Sort by track number. This must be set before the loader is built, because
        // onCreateLoader reads it.
        sortColumn = android.provider.MediaStore.Audio.Media.TRACK;
        super.onCreate(savedInstanceState);
        // Each creation of the fragment records the screen and logs one event named by TAG.
        analytics  = FirebaseAnalytics.getInstance(this.getContext());
        analytics.setCurrentScreen(this.getActivity(), TAG, null);
        Bundle params =  new Bundle();
        params.putString(TAG, TAG);
        analytics.logEvent(TAG, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_album_details, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated. The listener stores the row position and title, then opens the
        // context menu registered on the list below.
        clickListener = new TrackListAdapter.OnTrackMenuListener() {
            // When the menu button of a track row is clicked
            @Override
            public void showTrackMenu(int position, String filename) {
                selectedPosition = position;
                selectedAudioId = filename;
                trackList.showContextMenu();
            }
        };
        // Replaces the adapter that loadAlbumDetails created. The loader delivers its cursor to
        // whichever adapter this field holds when onLoadFinished runs.
        adapter = new TrackListAdapter(this.getActivity().getBaseContext(), clickListener);
        trackList.setAdapter(adapter);
        // Once the list is registered, its showContextMenu builds the menu through
        // onCreateContextMenu.
        this.registerForContextMenu(trackList);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        artistText = view.findViewById(R.id.textartistdata);
        titleText = view.findViewById(R.id.title);
        albumText = view.findViewById(R.id.textalbumdata);
        trackText = view.findViewById(R.id.texttrackdata);
        composerText = view.findViewById(R.id.textcomposerdata);
        yearText = view.findViewById(R.id.textyeardata);
        selectedText = view.findViewById(R.id.textselecteddata);
        addedText = view.findViewById(R.id.textaddeddata);
        sizeText = view.findViewById(R.id.textsizedata);
        durationText = view.findViewById(R.id.textdurationdata);
        pathText = view.findViewById(R.id.textpathdata);
        albumArt = view.findViewById(R.id.image);
        trackList = view.findViewById(R.id.albumTrackslistView);
        // The argument must be a numeric string, because loadAlbumDetails parses it as a long for
        // the art lookup.
        String albumId = getArguments().getString("AlbumId");
        loadAlbumDetails(albumId);
        // Sends the clicked row's _ID as "TrackId" to tracksdetails_Activity.
        trackList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                String trackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                Intent albumDetailsIntent = new Intent(getActivity(), tracksdetails_Activity.class);
                albumDetailsIntent.putExtra("TrackId", trackId);
                startActivity(albumDetailsIntent);
            }
        });
        // Returning true consumes the long press, so the registered context menu does not open
        // from it. The row and id are recorded and the play dialog opens instead.
        trackList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                selectedId = id;
                showTrackMenu(selectedPosition, null);
                return true;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is the title passed in by the row's menu button.
        menu.setHeaderTitle(selectedAudioId);
        String[] menuTitles;
        String[] menuTags;
        // Titles and values are parallel arrays. Entry i becomes a menu item with id values[i],
        // parsed as an integer, and order i, so the values array must be at least as long as the
        // titles and hold only integers.
        menuTitles = getResources().getStringArray(R.array.albumtrack_context_menu);
        menuTags = getResources().getStringArray(R.array.albumtrack_context_menu_values);
        helper.configure(getActivity());
        for (int i = 0; i < menuTitles.length; i++)
            menu.add(Menu.NONE, Integer.parseInt(menuTags[i]), i, menuTitles[i]);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Item id 10 opens the play dialog and id 20 opens Mp3EditDialog, both for selectedPosition;
     * any other id does nothing. It always returns false, which lets normal menu processing
     * continue.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Inside this method, this local array shadows the trackList field.
        String[] trackList;
        String IL_TAG_DirectChoice = "mp3Diag";
        android.support.v4.app.FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        switch (itemId) {
            case 10:
                showTrackMenu(selectedPosition, null);
                break;
            case 20:
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(selectedPosition);
                // The dialog takes a list of audio ids under "audioIds". Here the list holds only
                // the selected track's _ID.
                trackList = new String[1];
                Bundle args = new Bundle();
                int audioIdIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID);
                trackList[0] = cursor.getString(audioIdIndex);
                args.putStringArrayList("audioIds",new ArrayList<>(Arrays.asList(trackList)));
                android.support.v4.app.Fragment prev = fragmentManager.findFragmentByTag(IL_TAG_DirectChoice);
                final Mp3EditDialog mp3EditDialog = new Mp3EditDialog();
                android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                // A dialog already shown under the same tag is removed in its own back-stacked
                // transaction before the new one is shown.
                if (prev != null) {
                    ft.remove(prev);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
                mp3EditDialog.setArguments(args);
                mp3EditDialog.show(fragmentManager, IL_TAG_DirectChoice);
                break;
        }
        return false;
    }

    // Opens the play dialog for the track at the given position
    public void showTrackMenu(int position, String audioId) {
        // Moves the adapter's shared cursor, so the position must be valid for the current cursor.
        // The album name comes from a separate MediaStore query and stays null when the row has no
        // album id.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String file = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
        String albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        String albumName = null;
        if (albumId != null)
            albumName = queries.getAlbumName(getActivity(), albumId);
        String title = trackInfo.getTitleFromCursor(cursor);
        Bundle args = new Bundle();
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        PlaySongFragment playSongDialog = new PlaySongFragment();
        args.putString("Title", title);
        args.putString("SongPath", file);
        args.putString("Album_id", albumId);
        args.putString("Album", albumName);
        playSongDialog.setArguments(args);
        playSongDialog.show(fm, "playSong");
    }

    /**
     * Fills the header from the first row of the album's tracks, which are sorted by track number,
     * so artist, year, composer and folder come from the lowest-numbered track. With no rows, the
     * header stays empty but the art lookup and the loader still run.
     */
    public void loadAlbumDetails(String albumId) {
        Cursor cursor = queries.queryTrackList(getActivity(), albumId);
        if (cursor != null && cursor.moveToFirst()) { // It can be null if there is none present in the list
            int albumColumnIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            int artistColumnIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int yearColumnIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.YEAR);
            int pathColumnIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
            int composerColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
            String albumText = cursor.getString(albumColumnIndex);
            this.albumText.setText(albumText);
            this.titleText.setText(albumText);
            String text = cursor.getString(artistColumnIndex);
            artistText.setText(text);
            text = cursor.getString(yearColumnIndex);
            yearText.setText(text);
            text = cursor.getString(composerColumnIndex);
            composerText.setText(text);
            String textpath = cursor.getString(pathColumnIndex);
            // Keeps only the folder part of the path: /music/Album/01.mp3 becomes /music/Album.
            text = textpath.substring(0, textpath.lastIndexOf("/"));
            pathText.setText(text);
        }
        // This header cursor is closed here. The list uses its own cursor from the loader.
        if (cursor != null)
            cursor.close();
        // Album art
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        // Decodes the album's art at full size. A null result leaves the image view unchanged.
        Bitmap bm = queries.loadAlbumArt(getActivity(), Long.parseLong(albumId), sArtworkUri);
        if (bm != null) {
            try {
                // getDimension returns pixels as a float, truncated here to whole pixels.
                int width = (int) getResources().getDimension(R.dimen.image_width);
                int height = (int) getResources().getDimension(R.dimen.image_height);
                Bitmap scaledBitmap = bitmapScaler.scaleBitmap(bm, width, height);
                // The full-size bitmap is recycled once it is scaled, unless scaleBitmap returned
                // bm itself.
                if (scaledBitmap != bm)
                    bm.recycle();
                albumArt.setImageBitmap(scaledBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Id 0 is the only case handled in onCreateLoader below. Any other id yields a null
        // loader.
        getLoaderManager().initLoader(0, null, this);
        trackList = rootView.findViewById(R.id.albumTrackslistView);
        // The new adapter starts with no cursor and is filled only when the loader result reaches
        // onLoadFinished.
        adapter = new TrackListAdapter(this.getActivity().getBaseContext(), clickListener);
        trackList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                // Returns a new CursorLoader
                String albumId = getArguments().getString("AlbumId");
                String[] argtest = new String[]{albumId};
                Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                loader = new CursorLoader( // Returns a new loader which controls the cursor through a thread
                        getActivity(),   // Parent activity context
                        audioUri,        // Query the uri for audio files
                        projection,      // Projection - which columns
                        android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + "  = ?",    // Selection
                        argtest,         // Selection Args
                        sortColumn       // Sort Order
                );
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) { // Finished reading all the tracks into the cursor
        // changeCursor closes the previous cursor, if any, as it swaps in the new one.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading it after the loader releases it.
        adapter.changeCursor(null);
    }

}
