/*
 * Runs the MediaStore audio queries the playlist screens need. These cover track lists and ids per
 * album, tracks by artist or modification date, album and artist name lookups, and album id
 * lookups by path. It also deletes an album's rows and decodes full-size album art. State is never
 * shared between calls. randomAlbumId and getAlbumIdOrEmpty run no query of their own; they read a
 * cursor the caller passes in.
 */
package com.weldelix.newplaylistmanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.util.Random;

/**
 * Query helpers over the MediaStore external audio table. Every method issues its own query
 * through the given context. Returned cursors belong to the caller, and the String lookups close
 * their cursor before returning.
 */
public class TrackQueries {
    private final SelectionPreferenceActivity selectionHelper = new SelectionPreferenceActivity();
    private final Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Deletes every external audio row whose ALBUM_ID equals id. The id is an int, so it is joined
     * into the selection instead of bound as an argument.
     */
    public void deleteTracksByAlbum(Context context, int id) {
        String selection;
        selection = android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + id;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        context.getContentResolver().delete(uri, selection,null);
    }

    /**
     * With the stamp_selected preference on, only tracks whose DATE_MODIFIED equals the
     * reset_date_default string are returned; otherwise every external audio track is. Rows carry
     * id, album, album id, artist and date, in no set order.
     */
    public Cursor queryTracksByDate(Context context){
        Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String Selection;
        String[] selectionArgs;
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID,
                android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.AudioColumns.DATE_MODIFIED};
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean simplifiedPrint = defaultSharedPreferences.getBoolean(context.getString(R.string.stamp_selected), false);
        if (Boolean.valueOf(simplifiedPrint)) {
            selectionArgs = new String[]{context.getString(R.string.reset_date_default)};
            Selection = new String(android.provider.MediaStore.Audio.AudioColumns.DATE_MODIFIED + " = ?");
        } else {
            Selection = null;
            selectionArgs = null;
        }
        return contentResolver.query(audioUri, mediaFiles,Selection , selectionArgs, null);
    }

    /**
     * The trackId argument is matched against ARTIST_ID, so it must be an artist id. A null
     * argument returns null without querying, so callers must handle both a null cursor and an
     * empty one.
     */
    public Cursor queryTracksByArtist(Context context, String trackId) {
        String[] selectionArgs;
        Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.ARTIST_ID};
        if (trackId != null) {
            selectionArgs = new String[]{trackId};
            Cursor cursorSelectedTracks = contentResolver.query(audioUri, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID + " =?" , selectionArgs, null);
            return cursorSelectedTracks;
        }
        return null;
    }

    /**
     * Returns ALBUM from the first track row with that album id, or null when none matches. The
     * cursor is closed on both paths.
     */
    public String getAlbumName(Context context, String id) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.ALBUM};
        String[] selectionArgs = new String[]{id};
        String albumName = null;
        Cursor cursor = contentResolver.query(audioUri, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + " =? ", selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            albumName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
            cursor.close();
            return albumName;
        } else if (cursor != null) {
            cursor.close();
        }
        return albumName;
    }

    /**
     * Holds every column the album header and track list read, including DATA for the folder path.
     * Rows come sorted by TRACK.
     */
    public Cursor queryTrackList(Context context, String albumId) {
        Uri audioUri2 = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver Resolver2 = context.getContentResolver();
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.DATA, android.provider.MediaStore.Audio.Media.YEAR, android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                android.provider.MediaStore.Audio.Media.DURATION, android.provider.MediaStore.Audio.Media.TRACK, android.provider.MediaStore.Audio.Media.COMPOSER,
                android.provider.MediaStore.Audio.Media.TITLE};
        String[] selectionArgs2 = new String[]{albumId};
        return Resolver2.query(audioUri2, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + "  = ?", selectionArgs2, android.provider.MediaStore.Audio.Media.TRACK);
    }

    /**
     * Same album filter and order as queryTrackList, but returns only _ID.
     */
    public Cursor queryTrackIds(Context context, String albumId) {
        Uri audioUri2 = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver Resolver2 = context.getContentResolver();
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID};
        String[] selectionArgs = new String[]{albumId};
        return Resolver2.query(audioUri2, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID + "  = ?", selectionArgs, android.provider.MediaStore.Audio.Media.TRACK);
    }

    /**
     * Returns one row per track, not per album, so each album id repeats once for every track it
     * has.
     */
    public Cursor queryAlbumIds(Context context) {
        String[] mediaFiles;
        Uri audioUri;
        audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        mediaFiles = new String[]{android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.ALBUM_ARTIST};
        return contentResolver.query(audioUri, mediaFiles, null, null, null);
    }

    /**
     * Picks a uniformly random row. Given the cursor from queryAlbumIds, an album is chosen in
     * proportion to its track count: beside a 1-track album, a 9-track album is picked 9 times in
     * 10. An empty cursor gives an empty string.
     */
    public String randomAlbumId(Cursor albumCursor) {
        String randomID = "";
        int cursorlen = albumCursor.getCount();
        if (cursorlen != 0) {
            Random rand = new Random();
            // nextInt(n) yields 0 to n-1, so with 3 rows the cursor moves to 0, 1 or 2, each a
            // valid position.
            int selectedPosition = rand.nextInt(cursorlen);
            albumCursor.moveToPosition(selectedPosition);
            randomID = albumCursor.getString(albumCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
        }
        return randomID;
    }

    /**
     * Reads the current row, so the caller must position the cursor first. A cursor without the
     * ALBUM_ID column throws IllegalArgumentException.
     */
    public String getAlbumIdOrEmpty(Cursor albumCursor) {
        String albumId = albumCursor.getString(albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        if (albumId.length() > 0)
            return albumId;
        else
            return "";
    }

    /**
     * Returns the album of the first track whose DATA contains path anywhere, or null on no match.
     * There is no sort order, so which of several matches comes first is up to the provider.
     * Percent and underscore in path act as LIKE wildcards.
     */
    public String findAlbumIdByPath(Context context, String path) {
        String albumId = null;
        Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM_ID};
        String[] selectionArgs = new String[]{"%" + path + "%"}; // To find where ever in the string
        Cursor cursor = contentResolver.query(audioUri, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.DATA + " LIKE ?", selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return albumId;
    }

    /**
     * Same substring match as findAlbumIdByPath, applied to a file name or any part of a path.
     */
    public String findAlbumIdByFile(Context context, String file) {
        Uri audioUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] mediaFiles = {android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ALBUM_ID};
        String[] selectionArgs = new String[]{"%" + file + "%"}; // To find where ever in the string
        Cursor cursor = contentResolver.query(audioUri, mediaFiles, android.provider.MediaStore.Audio.AudioColumns.DATA + " LIKE ?", selectionArgs, null);
        String albumId = null;
        if (cursor != null && cursor.moveToFirst()) {
            albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return albumId;
    }

    /**
     * Looks up ARTIST by _ID in the artists table, not the media table. Returns null when no such
     * artist exists.
     */
    public String getArtistName(Context context, String artistId) {
        String artistName = null;
        Uri artisturi = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] mediaFiles;
        mediaFiles = new String[]{android.provider.MediaStore.Audio.Artists._ID, android.provider.MediaStore.Audio.Artists.ARTIST};
        String selection;
        String[] selectionArgs;
        selection = android.provider.MediaStore.Audio.Artists._ID + " =?";
        selectionArgs = new String[]{artistId};
        Cursor cursor = contentResolver.query(artisturi, mediaFiles, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            artistName = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Artists.ARTIST));
            cursor.close();
            return artistName;
        } else if (cursor != null) {
            cursor.close();
        }
        return artistName;
    }

    /**
     * Opens albumArtUri with albumId appended for reading and decodes the art at full size, with
     * no sampling. Any exception while opening or decoding is swallowed and gives null.
     */
    public Bitmap loadAlbumArt(Context context, long albumId, Uri albumArtUri) {
        Bitmap loadedBitmap = null;
        try {
            Uri albumIdUri = ContentUris.withAppendedId(albumArtUri, albumId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(albumIdUri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                loadedBitmap = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception ignored) {
        }

        return loadedBitmap;
    }
}
