/*
 * Wraps Android MediaStore audio queries for the rest of the app. Most track getters follow one
 * pattern: query the external audio table by _id, read the first row, close the cursor, and return
 * null or 0 when there is no row or the query throws. Methods that return a Cursor hand it to the
 * caller, who must close it. Genre helpers use the genre and genre-member URIs, and a few methods
 * write by updating date_modified or deleting a row. No state is shared apart from the constant
 * column names and audio URI, so the methods can be called in any order.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.Random;

public class MediaStoreHelper extends Activity {

    /**
     * Raw MediaStore column names used in the projections and selections below; each must match a
     * column of the external audio table for getColumnIndex to find it.
     */
    private final String idColumn = "_id";
    private final String trackColumn = "track";
    private final String titleColumn = "title";
    private final String artistColumn = "artist";
    private final String artistIdColumn = "artist_id";
    private final String durationColumn = "duration";
    private final String albumColumn = "album";
    private final String composerColumn = "composer";
    private final String yearColumn = "year";
    private final String dataColumn = "_data";
    private final String dateAddedColumn = "date_added";
    private final Uri audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;


    /**
     * Plain case-sensitive suffix test on the path: "song.mp3" matches, "SONG.MP3" does not.
     * Unlike isPlayableAudio, it also accepts .aiff, .ape and .dfs. A null path throws
     * NullPointerException.
     */
    public boolean isAudioFile(String filePath) {

        return filePath.endsWith(".aa3")
                || filePath.endsWith(".aac")
                || filePath.endsWith(".aiff")
                || filePath.endsWith(".ape")
                || filePath.endsWith(".dfs")
                || filePath.endsWith(".flac")
                || filePath.endsWith(".mp3")
                || filePath.endsWith(".mp4")
                || filePath.endsWith(".mpa")
                || filePath.endsWith(".m4a")
                || filePath.endsWith(".opus")
                || filePath.endsWith(".ogg")
                || filePath.endsWith(".pcm");


    }

    /**
     * Same suffix test as isAudioFile without the .aiff, .ape and .dfs entries. A file can
     * therefore count as audio here without counting as playable.
     */
    public boolean isPlayableAudio(String filePath) {
        return filePath.endsWith(".aa3")
                || filePath.endsWith(".aac")
                || filePath.endsWith(".flac")
                || filePath.endsWith(".mp3")
                || filePath.endsWith(".mp4")
                || filePath.endsWith(".mpa")
                || filePath.endsWith(".m4a")
                || filePath.endsWith(".opus")
                || filePath.endsWith(".ogg")
                || filePath.endsWith(".pcm");


    }

    // Values 0..5 are already star levels; larger values are mapped from the 0..255 rating scale
    public int toStarLevel(int level) {

        // The bands are checked in order, and each one covers the gap left by the one before. For
        // example, 6..63 gives 1, 100 gives 2, 195 gives 3, 249 gives 4, and 255 gives 5. A
        // negative value matches no band and falls through to 0.
        if (level < 0 || level >= 6) {
            if (level > 5 && level < 64) {
                level = 1;
            } else if (level >= 64 && level < 128) {
                level = 2;
            } else if (level >= 128 && level < 196) {
                level = 3;
            } else if (level >= 196 && level < 250) {
                level = 4;
            } else if (level >= 250) {
                level = 5;
            } else {
                level = 0;
            }
        }

        return level;
    }

    /**
     * Inverse of toStarLevel: 2 becomes 64, 3 becomes 128, 4 becomes 196 and 5 becomes 255, while
     * 0 and 1 stay unchanged. Every result maps back to the same star level through toStarLevel;
     * for example, 196 falls in the 196..249 band and gives 4. Any value outside 0..5 returns 0.
     */
    public int fromStarLevel(int level) {

        switch (level) {
            case 0:
                level = 0;
                break;
            case 1:
                level = 1;
                break;
            case 2:
                level = 64;
                break;
            case 3:
                level = 128;
                break;
            case 4:
                level = 196;
                break;
            case 5:
                level = 255;
                break;
            default:
                level = 0;
                break;
        }
        return level;
    }

    /**
     * Returns every genre row with _id and name, because both the selection and its arguments are
     * null. The caller owns the cursor, and no exception from the query is caught here.
     */
    public Cursor getGenresCursor(Context context) {

        String[] proj = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};

        String[] selectionArgs = {};
        String selection;
        selection = null;
        selectionArgs = null;

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.getContentUri("external");
        Cursor cursor = contentResolver.query(uri,
                proj, selection, selectionArgs, null);

        return cursor;

    }


    /**
     * Queries the all-genres member table, so each row pairs an audio_id with a genre_id. The
     * caller's selection and arguments filter it, and the caller must close the cursor.
     */
    public Cursor getGenreMembershipCursor(Context context, String selection, String[] selectionArgs) {

        String[] proj = {"audio_id", "genre_id"};

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri =Uri.parse("content://media/external/audio/genres/all/members");

        Cursor cursor = contentResolver.query(uri,
                proj, selection, selectionArgs, null);

        return cursor;
    }

    /**
     * The selection must hold exactly one "?" placeholder, which is bound to genreValue. The
     * method returns the _id of the first matching genre, or null when nothing matches or the
     * query throws. The cursor is closed here in every path after the query.
     */
    public String findGenreId(Context context, String selection, String genreValue) {

        String[] proj = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        String[] selectionArgs = {};
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.getContentUri("external");
        selectionArgs = new String[]{genreValue};
        String id = null;

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.moveToFirst()) {
           id = cursor.getString( cursor.getColumnIndex(MediaStore.Audio.Genres._ID));

        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * The selection is used with no arguments, so it must be a complete literal condition. The
     * method returns null if the query throws, and otherwise the caller must close the cursor.
     */
    public Cursor getGenreCursor(Context context, String selection) {

        String[] proj = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public Cursor findGenreCursor(Context context, String selection, String genreValue) {

        String[] proj = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        String[] selectionArgs = {};
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.getContentUri("external");
        // The value is lowercased with the default locale before binding, so "Rock" is bound as
        // "rock". The caller's selection must be written so that a lowercased argument matches.
        selectionArgs = new String[]{genreValue.toLowerCase()};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;

    }

    /**
     * Returns the member tracks of one genre with the same basic columns as the track lists. The
     * caller owns and closes the cursor.
     */
    public Cursor getGenreMembersCursor(Context context, long genreId) {

        String[] proj = {idColumn, trackColumn, artistColumn, titleColumn, albumColumn, durationColumn, yearColumn};

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor cursor = contentResolver.query(uri,
                proj, null, null, null);

        return cursor;

    }

    /**
     * getCount runs only when moveToFirst succeeds. An empty cursor, a null cursor or a thrown
     * query therefore all give 0.
     */
    public int countGenreMembers(Context context, long genreId) {

        String[] proj = {idColumn};

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst())
               count = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Looks up the album_id stored on one track, whose _id is bound as a string. The value is read
     * as text and parsed into a long. The method returns 0 when the track is missing or the query
     * throws.
     */
    public Long getAlbumIdForTrack(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "album_id"};
        Cursor cursor = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        long albumId = 0;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex("album_id")));
        }

        if (cursor != null) {
            cursor.close();
        }
        return albumId;

    }


    /**
     * Returns the album title of the track, or null if no row matches.
     */
    public String getAlbumName(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, albumColumn};
        Cursor cursor = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        String album = null;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                album = cursor.getString(cursor.getColumnIndex(albumColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return album;
    }


    /**
     * Filters by album_id rather than by track, so every track of the album matches and the first
     * one supplies the answer. Index 1 is album_artist because of the projection order; reordering
     * proj would change which column is read.
     */
    public String getAlbumArtist(Context context, String album_id) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;

        Cursor cursor = null;
        String[] selectionArgs = {album_id};
        String[] proj = {"album_id", "album_artist"};

        String albumArtistName = null;

        try {
            cursor = contentResolver.query(uri,
                    proj, "album_id=?", selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                albumArtistName = cursor.getString(1);
        }

        if (cursor != null) {
            cursor.close();
        }
        return albumArtistName;
    }

    /**
     * Returns the artist text of the track, or null when no row matches or the query fails.
     */
    public String getArtistName(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "artist"};
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};
        Cursor cursor = null;

        String artistName = null;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                artistName = cursor.getString(cursor.getColumnIndex(artistColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return artistName;
    }

    /**
     * Returns the title column for the given track _id, or null.
     */
    public String getTrackTitle(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "title"};
        Cursor cursor = null;

        String title = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                title = cursor.getString(cursor.getColumnIndex(titleColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return title;
    }

    /**
     * Returns the composer column, or null when there is no row.
     */
    public String getComposer(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "composer"};
        Cursor cursor = null;

        String composer = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                composer = cursor.getString(cursor.getColumnIndex(composerColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return composer;
    }

    /**
     * Runs the same query as getTrackTitle and returns the same title, or null.
     */
    public String getSongTitle(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "title"};
        Cursor cursor = null;

        String title = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                title = cursor.getString(cursor.getColumnIndex(titleColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return title;


    }

    /**
     * Returns the raw track column as text without parsing it, and returns null when no row
     * matches.
     */
    public String getTrackNumber(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, trackColumn};
        Cursor cursor = null;

        String track = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                track = cursor.getString(cursor.getColumnIndex(trackColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return track;
    }

    /**
     * Returns the year column as text, or null.
     */
    public String getYear(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, yearColumn};
        Cursor cursor = null;

        String year = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                year = cursor.getString(cursor.getColumnIndex(yearColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return year;
    }


    /**
     * Returns the stored duration as text, not as a number, and returns null when no row matches.
     */
    public String getDuration(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, durationColumn};
        Cursor cursor = null;

        String duration = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                duration = cursor.getString(cursor.getColumnIndex(durationColumn));
        }

        if (cursor != null) {
            cursor.close();
        }
        return duration;


    }

    /**
     * Returns the _display_name of the track, or null when no row matches.
     */
    public String getDisplayName(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "_display_name"};
        Cursor cursor = null;

        String displayName = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return displayName;
    }

    /**
     * Returns the _size column as text, or null.
     */
    public String getSize(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "_size"};
        Cursor cursor = null;

        String size = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                size = cursor.getString(cursor.getColumnIndex("_size"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return size;
    }

    /**
     * Returns the mime_type column of the track, or null.
     */
    public String getMimeType(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, "mime_type"};
        Cursor cursor = null;

        String mimeType = null;
        String selection = idColumn + " = ?";
        String[] selectionArgs = {trackID};

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return mimeType;
    }


    /**
     * trackID is parsed before the try block, so a non-numeric id throws NumberFormatException to
     * the caller. The method queries the genres attached to that audio id and returns the name of
     * the first one, or null if the track has none.
     */
    public String getGenreName(Context context, String trackID) {

        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(trackID));
        String[] proj = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        Cursor cursor = null;
        String name = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
        }

        if (cursor != null) {
            cursor.close();
        }
        return name;


    }

    public Long getAlbumIdForPath(Context context, String data) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        // Backslashes are turned into forward slashes before the exact-equality match on _data.
        // For example, "Music\\a.mp3" is searched as "Music/a.mp3". The method returns 0 if no row
        // has that exact path.
        data = data.replace("\\", "/");
        String[] proj = {idColumn, "album_id"};
        Cursor cursor = null;
        String selection = dataColumn + " = ?";
        String[] selectionArgs = {data};

        long albumId = 0;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst())
                albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex("album_id")));
        }

        if (cursor != null) {
            cursor.close();
        }
        return albumId;

    }

    /**
     * Reduces the argument to a bare file name, matches it anywhere inside _data with LIKE, and
     * returns the _id of the first matching row, or null. Because only the name is kept, files
     * with the same name in different folders all match, and the first row wins.
     */
    public String findAudioIdByFileName(Context context, String fileName) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        fileName = fileName.replace("\\", "/");
        String[] proj = {idColumn};
        Cursor cursor = null;

        // Everything up to the last apostrophe is dropped. For example, "/x/Don't.mp3" becomes
        // "t.mp3", which is then matched as "%t.mp3%".
        if (fileName.contains("'"))
            fileName = fileName.substring(fileName.lastIndexOf("'") + 1, fileName.length());

        // Everything up to the last slash is kept out. For example, "C:\\Music\\Song.mp3", already
        // turned into "C:/Music/Song.mp3", becomes "Song.mp3".
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        String selection = dataColumn + " LIKE ?";
        String[] selectionArgs = {"%" + fileName + "%"};
        String id = null;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex(idColumn));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the _data path for a track _id, or null when there is no row or the query throws.
     */
    public String getFilePath(Context context, String _id) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, dataColumn};
        Cursor cursor = null;

        String selection = idColumn + " = ?";
        String[] selectionArgs = {_id};
        String result = null;

        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(dataColumn));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every audio row with no filter and includes _data and composer. The caller closes
     * the cursor, and query exceptions propagate.
     */
    public Cursor getAllTracksCursor(Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = audioContentUri;
        String[] proj = {idColumn, trackColumn, artistColumn, titleColumn, albumColumn, durationColumn, dataColumn, yearColumn, composerColumn};
        return contentResolver.query(uri,
                proj, null, null, null);
    }

    /**
     * Picks a uniformly random row index in 0..rows-1 and leaves the caller's cursor positioned on
     * it; the cursor is neither reset nor closed. An empty cursor returns "". The cursor must
     * include an _id column.
     */
    public String getRandomId(Cursor mediaStoreCursor) {

        String Id = "";
        int rows = mediaStoreCursor.getCount();
        if (rows == 0) {
           return Id;
        }
        Random r = new Random();
        mediaStoreCursor.moveToPosition(r.nextInt(rows));
        Id = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex("_id"));


        return Id;
    }

    /**
     * Shared track-list query with artist_id and date_added added, filtered by the caller's
     * selection and arguments. Exceptions are not caught, and the caller must close the cursor.
     * getModifiedTracksCursor builds on this method.
     */
    public Cursor getTracksCursor(Context context,String selection, String[] selectionArgs) {

        ContentResolver contentResolver = context.getContentResolver();
        String[] proj = {idColumn, trackColumn, artistColumn, artistIdColumn, titleColumn, albumColumn, durationColumn, yearColumn, composerColumn, dateAddedColumn};
        Uri uri = audioContentUri;
        Cursor cursor = null;

        cursor = contentResolver.query(uri,
                proj, selection, selectionArgs, null);

        return cursor;
    }

    /**
     * Same projection as getTracksCursor, but the selection is passed without arguments, so any
     * values must already be written into the selection text.
     */
    public Cursor getTracksCursorForSelection(Context context,String selection) {

        ContentResolver contentResolver = context.getContentResolver();
        String[] proj = {idColumn, trackColumn, artistColumn, artistIdColumn, titleColumn, albumColumn, durationColumn, yearColumn, composerColumn, dateAddedColumn};
        Uri uri = audioContentUri;
        Cursor cursor = null;

        cursor = contentResolver.query(uri,
                proj, selection, null, null);

        return cursor;
    }

    /**
     * Counts the matching rows with a one-column projection. A failed query gives 0, and the
     * cursor is closed before returning.
     */
    public int countTracks(Context context,String selection, String[] selectionArgs) {

        ContentResolver contentResolver = context.getContentResolver();
        String[] proj = {MediaStore.Audio.AudioColumns._ID};
        Uri uri = audioContentUri;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int total = 0;

        if (cursor != null) {
            total = cursor.getCount();

        }
        if (cursor != null) {
            cursor.close();
        }

        return total;
    }

    /**
     * A null id returns null without querying. Otherwise the method returns an open cursor with
     * the full detail columns, including data, size and both dates, which the caller must position
     * and close. getAudioFormatCode reads its DATA column.
     */
    public Cursor getTrackById(Context context, String trackID) {

        Cursor trackCursor = null;

        if (trackID != null) {

            ContentResolver contentResolver = context.getContentResolver();
            String[] proj = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.YEAR, MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                    MediaStore.Audio.AudioColumns.DATE_ADDED, MediaStore.Audio.AudioColumns.TRACK};

            Uri uri = audioContentUri;
            String selection = MediaStore.Audio.AudioColumns._ID + "  = ?";

            String[] selectionArgs = new String[]{trackID};

            trackCursor = contentResolver.query(uri,
                    proj, selection, selectionArgs, null);


        }

        return trackCursor;
    }

    /**
     * Unlike findAudioIdByFileName, the fragment is used as given, with no slash normalising or
     * trimming. A null context returns null, and otherwise the first row whose _data contains the
     * fragment supplies the id.
     */
    public String findAudioIdByPathContaining(Context context, String data) {

        String id = null;
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = audioContentUri;
            String[] proj = {idColumn};
            Cursor cursor = null;

            String selection = dataColumn + " LIKE ?";
            String[] selectionArgs = new String[]{"%" + data + "%"};



            try {
                cursor = contentResolver.query(uri,
                        proj, selection, selectionArgs, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst())
                        id = cursor.getString(cursor.getColumnIndexOrThrow(idColumn));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * When the boolean preference under the stamp_selected key is true, the method keeps only
     * tracks whose date_modified equals the reset_date_default string. When it is false, the
     * selection and arguments are both null and every track is returned. touchDateModified
     * rewrites that same column, so it changes which tracks pass this filter.
     */
    Cursor getModifiedTracksCursor(Context context) {

        String selection = null;
        String[] selectionArgs = new String[]{context.getString(R.string.reset_date_default)};
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean resetSelected = sharedpreferences.getBoolean(context.getString(R.string.stamp_selected), false);
        if (resetSelected) {
            selection = "date_modified = ? ";
        } else {
            selectionArgs = null;
        }
        return getTracksCursor(context, selection, selectionArgs);
    }

    /**
     * The query first checks that the track exists, and only then is its date_modified overwritten
     * with System.currentTimeMillis(). A null id does nothing.
     */
    public void touchDateModified(String trackID, Context context) {
        if (trackID != null) {
            ContentResolver contentResolver = context.getContentResolver();
            String[] proj = {MediaStore.Audio.AudioColumns.DATE_MODIFIED};
            Uri uri = audioContentUri;
            String selection = MediaStore.Audio.AudioColumns._ID + " =? ";
            String[] selectionArgs = new String[]{trackID};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri,
                        proj, selection, selectionArgs, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long newDateModified = System.currentTimeMillis();
                ContentValues songModValues = new ContentValues();
                // Each pass updates by the same bound _id with the same timestamp, so the number
                // of rows in the cursor only decides how many identical updates run.
                do {
                    songModValues.put(MediaStore.Audio.AudioColumns.DATE_MODIFIED, newDateModified);
                    contentResolver.update(uri, songModValues, MediaStore.Audio.AudioColumns._ID + " = ?", selectionArgs);
                } while (cursor.moveToNext());

            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * The id is joined straight into the selection text with no arguments; for example, 42 gives
     * "_id = 42". A failure is printed and swallowed, so the caller gets no signal of whether a
     * row was removed.
     */
    public void deleteTrack(Context context,int actual_id) {
        Uri uri = MediaStore.Audio.Media.getContentUri("external");

        ContentResolver contentResolver = context.getContentResolver();
        String selection = MediaStore.Audio.Media._ID + " = " + actual_id;
        try {
            contentResolver.delete(uri,
                    selection, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the _data path, or null when the id or context is null, the query fails, or no row
     * matches. The cursor is closed in both the found and not-found branches.
     */
    public String getTrackPath(Context context, String trackID) {
        String path = null;
        if (trackID != null && context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = audioContentUri;
            String[] proj = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA};

            Cursor cursor = null;
            String selection = MediaStore.Audio.AudioColumns._ID + " = ?";

            String[] selectionArgs = new String[]{trackID};

            try {
                cursor = contentResolver.query(uri,
                        proj, selection, selectionArgs, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    cursor.moveToFirst();
                    path = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                    cursor.close();

                } else {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return path;
    }

    /**
     * Reads _ID from the cursor's current row as an int and widens it to long. The cursor must
     * already be positioned on a row and must include _ID.
     */
    public long getTrackId(Cursor trackCursor) {
        return (trackCursor.getInt(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)));
    }

    /**
     * Starts from "0" and resolves the track's path through getTrackById. The result is 0 when the
     * track is missing or the lookup throws. The chosen resource value is parsed with
     * Integer.parseInt, so each *_extension_value resource must hold an integer.
     */
    public int getAudioFormatCode(Context context,String audioId) {

        String audioFormatCode = "0";

        Cursor trackCursor = null;

        try {
             trackCursor = getTrackById(context,audioId);
        } catch (Exception e) {
            e.printStackTrace();
        }



            if (trackCursor != null && trackCursor.moveToFirst()) {

                trackCursor.moveToFirst();
                String filePath = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                trackCursor.close();

                // The three checks run one after another rather than as else-if branches. If a
                // path ends with more than one configured extension, the later check's value
                // replaces the earlier one.
                if (filePath.endsWith(context.getString(R.string.mp3_extension))) {
                    audioFormatCode = context.getString(R.string.mp3_extension_value);
                }
                if (filePath.endsWith(context.getString(R.string.mp4_extension))) {
                    audioFormatCode = context.getString(R.string.mp4_extension_value);
                }
                if (filePath.endsWith(context.getString(R.string.flac_extension))) {
                    audioFormatCode = context.getString(R.string.flac_extension_value);
                }

            } else if (trackCursor != null) {
                trackCursor.close();
            }



        return Integer.parseInt(audioFormatCode);

    }

    /**
     * Reads the TITLE column from the cursor's current row. getAllTracksCursor and getTracksCursor
     * both include "title" in their projections, so their cursors work here.
     */
    public String getTitleFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    }



}
