/*
 * Supplies album art for list rows through a SimpleItemLoader keyed by album id. getItemParams
 * reads the album id from the adapter's cursor row, and loadItemFromMemory checks a shared LRU
 * bitmap cache. On a miss, loadItem decodes the art from the media store album art URI,
 * downsampled toward the image dimensions. Only loadAlbumArt fills the cache, and only with
 * bitmaps that decoded. displayItem puts the bitmap on the row's TrackRowHolder, cross-fading it
 * in when it did not come from memory.
 */
package com.weldelix.newplaylistmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.widget.Adapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArtProvider extends org.lucasr.smoothie.SimpleItemLoader<Long, Bitmap> {
    private final Context context;
    /**
     * Keyed by album id and bounded by the pixel bytes of the cached bitmaps, not by entry count.
     */
    private final LruCache<Long, Bitmap> bitmapCache;

    public AlbumArtProvider(Context context) {
        this.context = context;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass() is in megabytes, while sizeOf counts bytes. The budget is an eighth of
        // the memory class in bytes: 8 MB for a 64 MB class.
        final int bitmapCacheSize = 1024 * 1024 * am.getMemoryClass() / 8;
        this.bitmapCache = new LruCache<Long, Bitmap>(bitmapCacheSize) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return sizeInBytes(key, value);
            }
            protected int sizeInBytes(Long key, Bitmap value) {
                // Bytes of pixel data: a 200x200 ARGB_8888 bitmap has 800 row bytes, so it counts
                // 800 * 200 = 160000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public Bitmap loadItemFromMemory(Long albumId) {
        return getCachedBitmap(albumId);
    }

    public Bitmap getCachedBitmap(Long albumId) {
        return bitmapCache.get(albumId);
    }

    @Override
    public Long getItemParams(Adapter adapter, int i) {
        return getAlbumId(adapter, i);
    }

    @Override
    public void displayItem(View view, Bitmap bitmap, boolean fromMemory) {
        showBitmap(view, bitmap, fromMemory);
    }

    @Override
    public Bitmap loadItem(Long albumId) {
        return loadAlbumArt(albumId);
    }

    /**
     * The adapter's item at this position must be a Cursor already moved to that row, with an
     * album_id column.
     */
    public Long getAlbumId(Adapter adapter, int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        final int columnIndex = cursor.getColumnIndex("album_id");
        return cursor.getLong(columnIndex);
    }
    
    /**
     * Decodes in two passes: the first reads only the image bounds into opts, and the second
     * decodes with a sample size picked from those bounds. A missing file returns null.
     */
    private Bitmap decodeSampledBitmap(Uri albumArtUri, int width, int height) {
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            input = context.getContentResolver().openInputStream(albumArtUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opts);
            try {
                input.close();
            } catch (IOException e) {
            }
            // The bounds pass has already read through the first stream, so a fresh stream is
            // opened for the real decode.
            input = context.getContentResolver().openInputStream(albumArtUri);
            opts.inSampleSize = calculateInSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(input, null, opts);
        } catch (FileNotFoundException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    public Bitmap loadAlbumArt(Long albumId) {
        Bitmap bitmap = null;
        final Uri albumArtUri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"),
                String.valueOf(albumId));
        final Resources res = context.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.image_width);
        final int height = res.getDimensionPixelSize(R.dimen.image_height);
        try {
            bitmap = decodeSampledBitmap(albumArtUri, width, height);
        } catch (Exception e) {}
        if (bitmap != null) {
            // Only successful decodes are cached, so an album with no art is tried again on its
            // next load.
            bitmapCache.put(albumId, bitmap);
        }
        return bitmap;
    }

    /**
     * Picks a sample size from the shorter side of the source. For a 1000x600 image and a 200x200
     * request, width > height, so the result is round(600 / 200) = 3. An image no larger than the
     * request in either side keeps 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * The row's tag must be a TrackRowHolder. A null bitmap shows the no-art image, so a reused
     * row does not keep the previous track's cover.
     */
    public void showBitmap(View view, Bitmap bitmap, boolean fromCache) {
        final TrackRowHolder holder = (TrackRowHolder) view.getTag();
        if (bitmap == null) {
            holder.albumArtView.setImageResource(R.drawable.noalbumart);
            return;
        }
        BitmapDrawable drawable = null;
        try {
            drawable = new BitmapDrawable(view.getResources(), bitmap);
        } catch (Exception e) {}
        // A bitmap from the cache is set directly. A newly loaded one fades in over 100 ms from an
        // empty layer.
        if (fromCache) {
            holder.albumArtView.setImageDrawable(drawable);
        } else {
            // A bitmap-less drawable serves as the transparent start layer of the cross-fade.
            final Drawable emptyDrawable = new BitmapDrawable(view.getResources());
            final Drawable[] layers = new Drawable[2];
            layers[0] = emptyDrawable;
            layers[1] = drawable;
            final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            holder.albumArtView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(100);
        }
    }
}
