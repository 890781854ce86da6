/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which the test runtime
 * lacks. It keeps the rows in an in-memory SQLite database, so the raw SQL that callers pass in
 * selections and sort orders runs as it would on a device. Audio and image rows come from a music
 * folder handed to scan(File), which reads each audio file's tags with jaudiotagger, as a
 * device's media scanner would; albums, artists and genres are derived from the audio rows.
 * Every write calls notifyChange, and every cursor is told of changes anywhere under
 * content://media/external. Register it for "media" (tests: Robolectric.setupContentProvider).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final Uri ROOT = Uri.parse("content://media/external");

    private static final String AUDIO_COLUMNS = "_data TEXT UNIQUE, _display_name TEXT, title TEXT,"
            + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_artist TEXT,"
            + " track INTEGER, duration INTEGER, year INTEGER, composer TEXT, genre TEXT,"
            + " genre_id INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
            + " mime_type TEXT";

    private static final String[] MIME_TYPES = ("mp3 audio/mpeg m4a audio/mp4 mp4 audio/mp4"
            + " aac audio/aac flac audio/flac ogg audio/ogg opus audio/ogg wav audio/x-wav"
            + " wma audio/x-ms-wma aif audio/x-aiff aiff audio/x-aiff dsf audio/x-dsf"
            + " jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp"
            + " webp image/webp").split(" ");

    // Per URI code: the table or view read, the column matched by the number in the URI, the
    // default sort order, and the table written (null: read only).
    private static final int AUDIO = 0, AUDIO_ID = 1, AUDIO_GENRES = 2, PLAYLISTS = 3,
            PLAYLIST_ID = 4, MEMBERS = 5, GENRES = 6, GENRE_ID = 7, GENRE_MEMBERS = 8,
            GENRE_ALL = 9, ALBUMS = 10, ALBUM_ID = 11, ARTISTS = 12, ARTIST_ID = 13,
            ALBUMART = 14, IMAGES = 15, IMAGE_ID = 16, FILES = 17;
    private static final String[] READ = {"audio", "audio", "audio_genres", "playlists",
            "playlists", "members", "genres", "genres", "genre_members", "genre_members", "albums",
            "albums", "artists", "artists", null, "images", "images", null};
    private static final String[] ID_COLUMN = {null, "_id", "audio_id", null, "_id", "playlist_id",
            null, "_id", "genre_id", null, null, "_id", null, "_id", "album_id", null, "_id", null};
    private static final String[] SORT = {"title", null, "name", "name", null, "play_order", "name",
            null, "title", null, "album", null, "artist", null, null, null, null, null};
    private static final String[] WRITE = {"audio", "audio", null, "playlists", "playlists",
            "playlist_members", null, null, null, null, null, null, null, null, null, "images",
            "images", null};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/media/#/genres", "audio/playlists",
                "audio/playlists/#", "audio/playlists/#/members", "audio/genres", "audio/genres/#",
                "audio/genres/#/members", "audio/genres/all/members", "audio/albums",
                "audio/albums/#", "audio/artists", "audio/artists/#", "audio/albumart/#",
                "images/media", "images/media/#", "file"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "external/" + paths[i], i);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder memberColumns = new StringBuilder();
        for (String column : AUDIO_COLUMNS.split(", ")) {
            String name = column.split(" ")[0];
            memberColumns.append(", a.").append(name).append(" AS ").append(name);
        }
        String[] schema = {
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")",
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
                        + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)",
                // Stable ids for the album, artist and genre names found by the scan
                "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT,"
                        + " UNIQUE (kind, name))",
                "CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM playlist_members WHERE audio_id = old._id; END",
                "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM playlist_members WHERE playlist_id = old._id; END",
                "CREATE VIEW members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                        + " m.playlist_id AS playlist_id, m.play_order AS play_order" + memberColumns
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
                "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album,"
                        + " ifnull(max(album_artist), max(artist)) AS artist, count(*) AS numsongs,"
                        + " min(year) AS minyear, max(year) AS maxyear FROM audio GROUP BY album_id",
                "CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                        + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id",
                "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                        + " WHERE genre_id IS NOT NULL GROUP BY genre_id",
                "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio"
                        + " WHERE genre_id IS NOT NULL",
                "CREATE VIEW audio_genres AS SELECT genre_id AS _id, genre AS name, _id AS audio_id"
                        + " FROM audio WHERE genre_id IS NOT NULL"};
        for (String statement : schema) {
            db.execSQL(statement);
        }
        return true;
    }

    /**
     * Walks the folder and its subfolders (skipping those holding .nomedia) and adds or updates
     * one row per audio or image file, as a device's media scanner would. Returns the number of
     * files stored.
     */
    public int scan(File folder) {
        int count = walk(folder);
        getContext().getContentResolver().notifyChange(ROOT, null);
        return count;
    }

    private int walk(File folder) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += walk(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mimeType = mimeType(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (dot < 0 || mimeType == null) {
                continue;
            }
            String title = name.substring(0, dot);
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("_size", file.length());
            values.put("mime_type", mimeType);
            values.put("date_modified", file.lastModified() / 1000);
            if (mimeType.startsWith("image/")) {
                values.put("title", title);
                values.put("datetaken", file.lastModified());
                store("images", values);
            } else {
                readTags(file, title, values);
                store("audio", values);
            }
            count++;
        }
        return count;
    }

    private static String mimeType(String extension) {
        for (int i = 0; i < MIME_TYPES.length; i += 2) {
            if (MIME_TYPES[i].equals(extension)) {
                return MIME_TYPES[i + 1];
            }
        }
        return null;
    }

    private void readTags(File file, String title, ContentValues values) {
        Map<FieldKey, String> tags = new HashMap<>();
        long duration = 0;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            duration = Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            for (FieldKey key : new FieldKey[]{FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
                    FieldKey.ALBUM_ARTIST, FieldKey.TRACK, FieldKey.YEAR, FieldKey.COMPOSER,
                    FieldKey.GENRE}) {
                try {
                    String value = tag == null ? null : tag.getFirst(key);
                    if (!TextUtils.isEmpty(value)) {
                        tags.put(key, value.trim());
                    }
                } catch (Exception e) {
                    // The format has no such field
                }
            }
        } catch (Exception e) {
            // Unreadable: the row keeps the file's name as its title, as a scanner's would
        }
        String album = tags.get(FieldKey.ALBUM);
        if (album == null) {
            album = file.getParentFile().getName();
        }
        String artist = tags.containsKey(FieldKey.ARTIST) ? tags.get(FieldKey.ARTIST) : "<unknown>";
        String genre = tags.get(FieldKey.GENRE);
        values.put("title", tags.containsKey(FieldKey.TITLE) ? tags.get(FieldKey.TITLE) : title);
        values.put("artist", artist);
        values.put("artist_id", nameId("artist", artist));
        values.put("album", album);
        values.put("album_id", nameId("album", album));
        values.put("album_artist", tags.get(FieldKey.ALBUM_ARTIST));
        // This stub ignores the disc number, unlike Android's media scanner, which stores the
        // track as the disc number times 1000 plus the track number.
        values.put("track", leadingNumber(tags.get(FieldKey.TRACK)));
        values.put("year", leadingNumber(tags.get(FieldKey.YEAR)));
        values.put("composer", tags.get(FieldKey.COMPOSER));
        values.put("genre", genre);
        values.put("genre_id", genre == null ? null : nameId("genre", genre));
        values.put("duration", duration);
    }

    // "3/12" gives 3 and "2001-05-01" gives 2001; no digits give null
    private static Integer leadingNumber(String text) {
        Matcher matcher = Pattern.compile("^(\\d+)").matcher(text == null ? "" : text);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private Long nameId(String kind, String name) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("name", name);
        db.insertWithOnConflict("names", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor cursor = db.rawQuery("SELECT _id FROM names WHERE kind = ? AND name = ?",
                new String[]{kind, name});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    // A file seen before keeps its row, its id and its date_added
    private void store(String table, ContentValues values) {
        if (db.update(table, values, "_data = ?", new String[]{values.getAsString("_data")}) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert(table, null, values);
        }
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        if (ID_COLUMN[code] == null) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        for (String segment : uri.getPathSegments()) {
            if (TextUtils.isDigitsOnly(segment)) {
                args[0] = segment;
                break;
            }
        }
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    private static String where(int code, String selection) {
        if (ID_COLUMN[code] == null) {
            return selection;
        }
        String idClause = ID_COLUMN[code] + " = CAST(? AS INTEGER)";
        return TextUtils.isEmpty(selection) ? idClause : idClause + " AND (" + selection + ")";
    }

    private static String writeTable(int code) {
        if (WRITE[code] == null) {
            throw new UnsupportedOperationException("Read-only URI code " + code);
        }
        return WRITE[code];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        // Querying the file URI throws in this stub, unlike Android's media provider, which
        // returns rows for MediaStore.Files URIs.
        if (READ[code] == null) {
            throw new IllegalArgumentException("No rows at " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(READ[code]);
        Cursor cursor = builder.query(db, projection, where(code, selection),
                whereArgs(uri, code, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? SORT[code] : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (code == MEMBERS) {
            row.put("playlist_id", Long.valueOf(whereArgs(uri, code, null)[0]));
        } else if (code == PLAYLISTS) {
            long now = System.currentTimeMillis() / 1000;
            row.put("date_added", now);
            row.put("date_modified", now);
        } else {
            // This stub accepts inserts only for playlists and playlist members, unlike Android's
            // provider, which also accepts them at audio/media and images/media.
            throw new UnsupportedOperationException("Insert into " + uri);
        }
        long id = db.insert(writeTable(code), null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = db.update(writeTable(code), values, where(code, selection),
                whereArgs(uri, code, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count;
        if (code == FILES) {
            count = db.delete("audio", selection, selectionArgs)
                    + db.delete("images", selection, selectionArgs);
        } else {
            count = db.delete(writeTable(code), where(code, selection),
                    whereArgs(uri, code, selectionArgs));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null here, unlike Android's provider, which gives a MIME type
        // such as vnd.android.cursor.dir/audio for these URIs.
        return null;
    }

    /**
     * audio/albumart/<album_id> gives the first cover embedded in a track of the album (copied to
     * a temporary file); audio/media/<id> and images/media/<id> give the file itself.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int code = match(uri);
        if (code != ALBUMART && code != AUDIO_ID && code != IMAGE_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        Cursor cursor = db.query(code == IMAGE_ID ? "images" : "audio", new String[]{"_data"},
                where(code, null), whereArgs(uri, code, null), null, null, null);
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                if (code != ALBUMART) {
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                }
                File cover = cover(file);
                if (cover != null) {
                    return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } finally {
            cursor.close();
        }
        throw new FileNotFoundException("No file at " + uri);
    }

    private File cover(File audio) {
        try {
            Tag tag = AudioFileIO.read(audio).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            if (artwork == null || artwork.getBinaryData() == null) {
                return null;
            }
            File cover = File.createTempFile("albumart", ".img", getContext().getCacheDir());
            cover.deleteOnExit();
            FileOutputStream out = new FileOutputStream(cover);
            try {
                out.write(artwork.getBinaryData());
            } finally {
                out.close();
            }
            return cover;
        } catch (Exception e) {
            // Unreadable track: try the album's next one
            return null;
        }
    }
}
