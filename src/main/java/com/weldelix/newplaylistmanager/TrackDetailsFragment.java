/*
 * Shows one track's details in a fragment whose arguments carry the track id under "TrackId".
 * onCreate reports the screen to Firebase Analytics, onCreateView inflates the layout, and
 * onViewCreated binds the widgets, stores trackId and calls loadTrackDetails. That method reads
 * tag data from the file with MediaMetadataRetriever, then uses the media store row for the art,
 * size, dates and duration, and fills the text and image views. The play button uses the same
 * trackId to gather path, album and title and opens a PlaySongFragment dialog.
 */
package com.weldelix.newplaylistmanager;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackDetailsFragment extends android.support.v4.app.Fragment {
    /**
     * Set from the arguments in onViewCreated and read again by showPlaySongDialog, so both use
     * the same track.
     */
    String trackId;
    MediaStoreHelper trackRepository = new MediaStoreHelper();
    private final TimeFormatter timeFormatter = new TimeFormatter();
    private BitmapScaler bitmapScaler = new BitmapScaler();
    private TrackQueries albumArtResolver = new TrackQueries();
    private ImageView coverImage = null;
    private ImageView playButton = null;
    private TextView artistView = null;
    private TextView albumView = null;
    private TextView titleView = null;
    private TextView genreView = null;
    private TextView composerView = null;
    private TextView yearView = null;
    private TextView dateModifiedView = null;
    private TextView dateAddedView = null;
    private TextView sizeView = null;
    private TextView durationView = null;
    private TextView locationView = null;
    private TextView bitrateView = null;
    private TextView mimeTypeView = null;
    View rootView;
    private static String tag = "NewPlaylist";
    private static String screenName = "trackdetails_Dialog";
    private FirebaseAnalytics analytics;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //analytics
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), screenName, null /* class override */);
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the track detail layout
        rootView = inflater.inflate(R.layout.list_track_detail, container, false);
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return rootView;}

    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Get the reference of widgets from XML layout
        artistView = (TextView) rootView.findViewById(R.id.textartistdata);
        albumView = (TextView) rootView.findViewById(R.id.textalbumdata);
        titleView = (TextView) rootView.findViewById(R.id.texttrackdata);
        composerView = (TextView) rootView.findViewById(R.id.textcomposerdata);
        yearView = (TextView) rootView.findViewById(R.id.textyeardata);
        dateModifiedView = (TextView) rootView.findViewById(R.id.textselecteddata);
        dateAddedView = (TextView) rootView.findViewById(R.id.textaddeddata);
        sizeView = (TextView) rootView.findViewById(R.id.textsizedata);
        durationView = (TextView) rootView.findViewById(R.id.textdurationdata);
        locationView = (TextView) rootView.findViewById(R.id.textlocationdata);
        bitrateView = (TextView) rootView.findViewById(R.id.textbitratedata);
        mimeTypeView = (TextView) rootView.findViewById(R.id.textmimetypedata);
        genreView = (TextView) rootView.findViewById(R.id.textgenredata);
        coverImage = (ImageView) rootView.findViewById(R.id.image);
        playButton = (ImageView) rootView.findViewById(R.id.play_song);
        // The arguments must have been set. A missing "TrackId" leaves trackId null, and the play
        // button then does nothing.
        trackId = this.getArguments().getString("TrackId");
        // the play button opens the play song dialog
        playButton.setOnClickListener(new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 showPlaySongDialog();}});
        // load the track details
        loadTrackDetails(trackId);}

    /**
     * Fills the detail views in two stages: tag fields from the file itself, then store fields
     * from the media store row. Tag values are kept in locals so the second stage can apply the
     * placeholders.
     */
    public void loadTrackDetails(String trackId) {
        String albumId = null;
        String filepath = null;
        String location = null;
        String bitrate = null;
        String mimeType = null;
        String genre = null;
        String composer = null;
        String artist = null;
        String album = null;
        String title = null;
        String year = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // first get the path
        filepath = trackRepository.getTrackPath(getActivity(),trackId);
        try {
            mmr.setDataSource(filepath);
            bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            composer = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            try {
                // Releasing inside both branches frees the retriever whether or not the tags were
                // read.
                mmr.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // a failed release is ignored
            }
            // the location is only shown when the file could be read
            location = filepath;
        }
            catch (RuntimeException ex) {
                // the file could not be read, no tag details
                try {
                    mmr.release();
                } catch (RuntimeException | java.io.IOException releaseEx) {
                    // a failed release is ignored
                }
            }
        Cursor cursor = null;
        try { cursor = trackRepository.getTrackById(getActivity(),trackId); // consult database with id
            // Every view is filled only when the store has a row for this id. Otherwise the layout
            // keeps its defaults.
            if (cursor != null && cursor.moveToFirst()) {
                final int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                final int composerColumn = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
                final int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                final int dateModifiedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                // The album id is looked up by file path, not by track id. If it is null or not
                // numeric, parseLong throws, and the outer catch skips every field after it.
                albumId = albumArtResolver.findAlbumIdByFile(getActivity(),filepath);
                // load the album art for the album id, if it exists
                Bitmap coverArt = albumArtResolver.loadAlbumArt(getActivity(),Long.parseLong(albumId),sArtworkUri);
                if (coverArt != null) {
                    try {
                        // scale the cover art down first
                        int width = (int)getResources().getDimension(R.dimen.image_width);
                        int height = (int)getResources().getDimension(R.dimen.image_height);
                        Bitmap scaledBitmap = bitmapScaler.scaleBitmap(coverArt,width, height);
                        // The unscaled art is recycled right away, unless scaleBitmap returned
                        // coverArt itself.
                        if (scaledBitmap != coverArt)
                            coverArt.recycle();
                        coverImage.setImageBitmap(scaledBitmap);}
                    catch (Exception ex){ex.printStackTrace();}
                }
                // Artist, album, title and genre show the no_tag_details text when missing.
                // Composer and year are left untouched when null.
                if (artist == null) {artist = getString(R.string.no_tag_details);}
                artistView.setText(artist);
                if (album == null) {album = getString(R.string.no_tag_details);}
                albumView.setText(album);
                if (title == null) {title = getString(R.string.no_tag_details);}
                titleView.setText(title);
                if (genre == null) {genre = getString(R.string.no_tag_details);}
                genreView.setText(genre);
                if (composer != null) {composerView.setText(composer); }
                if (year != null) {yearView.setText(year);}
                // Raw bytes are shown first, then replaced by the kilobyte value further down when
                // it parses.
                String size =  cursor.getString(sizeColumn);
                if (size != null) {sizeView.setText(size);}
                String dateModified = cursor.getString(dateModifiedColumn);
                if (dateModified != null) {
                    // This parse has no local catch, so a non-numeric value ends the filling
                    // through the outer catch. A result of 01/01/1970 counts as no date, and the
                    // view is given null text.
                    dateModified = timeFormatter.formatDate(Long.parseLong(dateModified));
                    if (dateModified.equals("01/01/1970")) {dateModified = null;}
                    dateModifiedView.setText(dateModified);}
                String dateAdded = cursor.getString(dateAddedColumn);
                if (dateAdded != null) {try {
                    // Unlike the modified date, a bad added date is caught here, so the fields
                    // after it are still filled.
                    dateAdded = timeFormatter.formatDate(Long.parseLong(dateAdded));
                    dateAddedView.setText(dateAdded);
                } catch (NumberFormatException nfe) {nfe.printStackTrace(); }}
                String duration = cursor.getString(durationColumn);
                if (duration != null) {
                    // A non-numeric duration is caught locally, so bitrate, MIME type and location
                    // still get set.
                    try {duration = timeFormatter.formatDuration(Long.valueOf(duration));
                        durationView.setText(duration); }
                    catch (NumberFormatException nfe) { nfe.printStackTrace(); }
                }
                if (size != null) {try {
                    // Integer division truncates: 5000000 bytes gives 4882. A size above
                    // Integer.MAX_VALUE fails to parse and leaves the raw byte text.
                    int size2 = Integer.parseInt(size);
                    size2 = size2 / 1024;
                    sizeView.setText(Integer.toString(size2));
                } catch (NumberFormatException nfe) {nfe.printStackTrace();}}
                if (bitrate != null) {bitrateView.setText(bitrate);}
                if (mimeType != null) {mimeTypeView.setText(mimeType);}
                // Non-null only when the file's tags were read, so an unreadable file shows no
                // location.
                if (location != null) {locationView.setText(location);}
            }
        } catch (Exception ex) { ex.printStackTrace();}
        // Closed after the try, so the cursor is released even when filling stopped on an
        // exception.
        if (cursor != null) {
            cursor.close();
        }
        }


    /**
     * Builds the play dialog's arguments from the media store entries for trackId. It does nothing
     * when trackId is null.
     */
    private void showPlaySongDialog()
    {
        String songPath;
        long songId;
        long albumId;
        String album = null;
        String title = null;
        String albumIdString = null;
        if (trackId != null) {
            // A non-numeric trackId makes parseLong throw here, before any lookup.
            songId = Long.parseLong(trackId);
            songPath = trackRepository.getFilePath(getActivity(),trackId);
            album = trackRepository.getAlbumName(getActivity(),trackId);
            albumId = trackRepository.getAlbumIdForTrack(getActivity(),trackId);
            albumIdString = String.valueOf(albumId);
            title = trackRepository.getTrackTitle(getActivity(),trackId);
        Bundle bundle = new Bundle();
        android.support.v4.app.FragmentManager ft = getActivity().getSupportFragmentManager();
        // The dialog is shown on the activity's support fragment manager under the tag "playSong".
        PlaySongFragment playSongDialog = new PlaySongFragment();
        bundle.putString("Title", title);
        bundle.putString("SongPath", songPath);
        bundle.putLong("Song_id", songId);
        // The album id goes in as a string, while the song id goes in as a long.
        bundle.putString("Album_id", albumIdString);
        bundle.putString("Album", album);
        playSongDialog.setArguments(bundle);
        playSongDialog.show(ft, "playSong");}
    }
}
