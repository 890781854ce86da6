package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Adapter;

/**
 * Album art for the player's playlist rows. Their album id is the player's own, not a media store
 * id, so the art is found through the file's path in the media store.
 */
public class SongArtImageLoader extends AlbumArtProvider {
    private final Activity activity;
    private final MediaStoreHelper pathResolver = new MediaStoreHelper();

    public SongArtImageLoader(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The adapter item must be a Cursor positioned on a row with "pamppath" and "pampname"
     * columns. Returns 0 when the media store has no row for the file.
     */
    @Override
    public Long getAlbumId(Adapter adapter, int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String path = cursor.getString(cursor.getColumnIndex("pamppath")) + "/"
                + cursor.getString(cursor.getColumnIndex("pampname"));
        return pathResolver.getAlbumIdForPath(activity, path);
    }
}
