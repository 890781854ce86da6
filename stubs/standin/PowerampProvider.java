/*
 * Stand-in for the data provider of the Poweramp player (package com.maxmpz.audioplayer,
 * authority "com.maxmpz.audioplayer.data"), another app that the test runtime lacks. It keeps the
 * player's library in an in-memory SQLite database, so the "table.column as alias" projections,
 * the aliases in WHERE clauses and the raw IN lists that callers pass run over the joined tables
 * (SQLiteQueryBuilder) as they would in the player. Files come from a music folder handed to
 * scan(File), each read with jaudiotagger as the player's own scanner would (ratings and play
 * counts start at 0; a folder's path has no trailing "/", the app adds it before the file name);
 * playlists are made with addPlaylist. The URIs serve query, update (files)
 * and delete (playlists); each write calls notifyChange. Register it for the authority
 * (tests: Robolectric.setupContentProvider) and install the package (AppHost.poweramp).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerampProvider extends ContentProvider {

    public static final String PACKAGE = "com.maxmpz.audioplayer";
    public static final String AUTHORITY = "com.maxmpz.audioplayer.data";
    public static final Uri ROOT = Uri.parse("content://" + AUTHORITY);

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "mp4", "aac", "flac", "ogg",
            "opus", "wav", "wma", "aif", "aiff"};

    // A file's folder, album and artist
    private static final String FILE_DETAILS = " LEFT JOIN folders ON folders._id = folder_files.folder_id"
            + " LEFT JOIN albums ON albums._id = folder_files.album_id"
            + " LEFT JOIN artists ON artists._id = folder_files.artist_id";
    private static final String FILES_JOIN = "folder_files" + FILE_DETAILS;
    private static final String ENTRIES_JOIN = "folder_playlists"
            + " JOIN folder_playlist_entries ON folder_playlist_entries.playlist_id = folder_playlists._id"
            + " JOIN folder_files ON folder_files._id = folder_playlist_entries.folder_file_id"
            + FILE_DETAILS;

    private static final int FILES = 0, PLAYLISTS = 1, PLAYLIST_FILES = 2, PLAYLIST_ID_FILES = 3;
    private static final String[] READ = {FILES_JOIN, "folder_playlists", ENTRIES_JOIN, ENTRIES_JOIN};
    private static final String[] SORT = {null, "name", "folder_playlist_entries.sort",
            "folder_playlist_entries.sort"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "files", FILES);
        MATCHER.addURI(AUTHORITY, "playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "playlists/files", PLAYLIST_FILES);
        MATCHER.addURI(AUTHORITY, "playlists/#/files", PLAYLIST_ID_FILES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        String[] schema = {
                "CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE)",
                "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)",
                "CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)",
                "CREATE TABLE folder_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " name_without_number TEXT, title_tag TEXT, track_number INTEGER,"
                        + " duration INTEGER, year INTEGER, rating INTEGER DEFAULT 0,"
                        + " played_times INTEGER DEFAULT 0, played_at INTEGER DEFAULT 0,"
                        + " updated_at INTEGER, folder_id INTEGER, album_id INTEGER,"
                        + " artist_id INTEGER, UNIQUE (folder_id, name))",
                "CREATE TABLE folder_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
                "CREATE TABLE folder_playlist_entries (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, folder_file_id INTEGER, sort INTEGER)",
                "CREATE TRIGGER playlist_deleted AFTER DELETE ON folder_playlists BEGIN"
                        + " DELETE FROM folder_playlist_entries WHERE playlist_id = old._id; END"};
        for (String statement : schema) {
            db.execSQL(statement);
        }
        return true;
    }

    /**
     * Walks the folder and its subfolders (skipping those holding .nomedia) and adds or updates
     * one file row per audio file. Returns the number of files stored.
     */
    public int scan(File folder) {
        List<File> found = new ArrayList<>();
        walk(folder, found);
        for (File file : found) {
            addFile(file);
        }
        getContext().getContentResolver().notifyChange(ROOT, null);
        return found.size();
    }

    private static void walk(File folder, List<File> found) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                walk(file, found);
            } else if (isAudio(file.getName())) {
                found.add(file);
            }
        }
    }

    private static boolean isAudio(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension) && name.contains(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist of the files, in the order given (a folder stands for its audio files, in
     * name order; files not seen before are scanned first), and returns its id.
     */
    public long addPlaylist(String name, File... files) {
        List<File> entries = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                walk(file, entries);
            } else {
                entries.add(file);
            }
        }
        ContentValues playlist = new ContentValues();
        playlist.put("name", name);
        long id = db.insert("folder_playlists", null, playlist);
        for (int i = 0; i < entries.size(); i++) {
            ContentValues entry = new ContentValues();
            entry.put("playlist_id", id);
            entry.put("folder_file_id", addFile(entries.get(i)));
            entry.put("sort", i + 1);
            db.insert("folder_playlist_entries", null, entry);
        }
        getContext().getContentResolver().notifyChange(ROOT, null);
        return id;
    }

    // A file seen before keeps its row, id, rating and play count; its tags are read again.
    private long addFile(File file) {
        String name = file.getName();
        String title = null, artist = null, album = null;
        Integer track = null, year = null;
        long duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = field(tag, FieldKey.TITLE);
                artist = field(tag, FieldKey.ARTIST);
                album = field(tag, FieldKey.ALBUM);
                track = leadingNumber(field(tag, FieldKey.TRACK));
                year = leadingNumber(field(tag, FieldKey.YEAR));
            }
        } catch (Exception e) {
            // Unreadable: the row keeps the file name and no tags, as the player's would
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("name_without_number", name.replaceFirst("^\\d+[\\s._-]*", ""));
        values.put("title_tag", title);
        values.put("track_number", track);
        values.put("duration", duration);
        values.put("year", year);
        values.put("updated_at", file.lastModified() / 1000);
        values.put("folder_id", nameId("folders", "path", file.getParentFile().getAbsolutePath()));
        values.put("album_id", album == null ? null : nameId("albums", "album", album));
        values.put("artist_id", artist == null ? null : nameId("artists", "artist", artist));
        String[] key = {values.getAsString("folder_id"), name};
        if (db.update("folder_files", values, "folder_id = ? AND name = ?", key) == 0) {
            return db.insert("folder_files", null, values);
        }
        return longQuery("SELECT _id FROM folder_files WHERE folder_id = ? AND name = ?", key);
    }

    private static String field(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return TextUtils.isEmpty(value) ? null : value.trim();
        } catch (Exception e) {
            // The format has no such field
            return null;
        }
    }

    // "3/12" gives 3 and "2001-05-01" gives 2001; no digits give null
    private static Integer leadingNumber(String text) {
        Matcher matcher = Pattern.compile("^(\\d+)").matcher(text == null ? "" : text);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private long nameId(String table, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return longQuery("SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[]{value});
    }

    private long longQuery(String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        if (code == PLAYLIST_ID_FILES) {
            String idClause = "folder_playlists._id = " + Long.parseLong(uri.getPathSegments().get(1));
            selection = TextUtils.isEmpty(selection) ? idClause : idClause + " AND (" + selection + ")";
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(READ[code]);
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? SORT[code] : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    /** Only files/ is written: ratings, play counts and the time last played. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (match(uri) != FILES) {
            throw new UnsupportedOperationException("Update of " + uri);
        }
        int count = db.update("folder_files", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Only playlists/ is deleted from; a playlist's entries go with it. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) != PLAYLISTS) {
            throw new UnsupportedOperationException("Delete from " + uri);
        }
        int count = db.delete("folder_playlists", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert into " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
