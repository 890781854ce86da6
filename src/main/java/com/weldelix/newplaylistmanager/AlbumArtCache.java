/*
 * Loads album art for list rows through the smoothie item loader and keeps the decoded bitmaps in
 * a memory cache bounded by byte size. The loader gets a row's key from getItemParams and tries
 * loadItemFromMemory first. On a miss it calls loadItem, then passes the result to displayItem.
 * loadAlbumArt fills the same LruCache that getCachedBitmap reads. Decoding takes two passes, so
 * each stored bitmap is already downsampled toward the image dimension resources.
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
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.Adapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArtCache extends org.lucasr.smoothie.SimpleItemLoader<Long, Bitmap> {
    /**
     * Keyed by the id from getItemKey. Each entry weighs its byte count, so eviction depends on
     * total bytes, not on how many entries there are.
     */
    private final LruCache<Long, Bitmap> bitmapCache;
    private final Context context;

    // Item loader callbacks, delegating to the typed methods below
    @Override
    public Bitmap loadItemFromMemory(Long key) {
        return getCachedBitmap(key);
    }

    @Override
    public void displayItem(View v, Bitmap bitmap, boolean immediate) {
        applyBitmap(v, bitmap, immediate);
    }

    @Override
    public Long getItemParams(Adapter adapter, int position) {
        return getItemKey(adapter, position);
    }

    @Override
    public Bitmap loadItem(Long key) {
        return loadAlbumArt(key);
    }

    public AlbumArtCache(Context context) {
        this.context = context;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, but sizeOf counts bytes, so the budget is an eighth of
        // the memory class in bytes. A class of 256 gives 32 MB.
        int memoryClass = am.getMemoryClass() * 1024 * 1024 / 8;
        // When the total weight exceeds the budget, LruCache evicts least recently used entries
        // until it fits. A single bitmap larger than the whole budget is dropped right after it is
        // put.
        bitmapCache = new LruCache<Long, Bitmap>(memoryClass) {
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                return entrySize(key, value);
            }

            protected int entrySize(Long uri, Bitmap bitmap) {
                // Bytes per entry. A 300x300 ARGB_8888 bitmap is 1200*300 = 360000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public Bitmap getCachedBitmap(Long uri) {
        return bitmapCache.get(uri);
    }

    /**
     * CursorAdapter's getItem moves the shared cursor to this row, and the row's _ID column is
     * read as a long. The adapter must be cursor-backed, or the cast throws ClassCastException.
     */
    public Long getItemKey(Adapter adapter, int position) {
        Cursor c = (Cursor)adapter.getItem(position);
        return c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
    }

    /**
     * The first pass fills only the image bounds into options, and the second decodes with the
     * sample size chosen from them. A uri that cannot be opened gives null.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored
            }
            // The bounds pass has consumed the stream, so it is reopened for the real decode. The
            // finally block closes this second stream.
            stream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            return bitmap;
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
    }

    public Bitmap loadAlbumArt(Long albumId) {
        Bitmap albumArtBitmap = null;
        Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"), String.valueOf(albumId));
        Resources resources = context.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.image_width);
        int height = resources.getDimensionPixelSize(R.dimen.image_height);
        try {
            albumArtBitmap = decodeSampledBitmap(uri, width, height);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (albumArtBitmap != null) {
            bitmapCache.put(albumId, albumArtBitmap);
        }
        return albumArtBitmap;
    }

    /**
     * Picks one sample factor from the smaller side of the image. A 1000x800 image with a 200x200
     * target has width above height, so the factor is round(800/200) = 4. A 600x900 image with a
     * 300x300 target gives round(600/300) = 2.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The factor can round to 0 when only one side is over target. For example, 1000x100
        // against 200x300 gives round(100/300) = 0. BitmapFactory treats any value at or below 1
        // as no sampling.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            if(width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else  {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * The row's tag must be a TrackRowHolder. The bitmap goes into its album art view, either at
     * once or through a 100 ms fade.
     */
    @SuppressWarnings("Duplicates")
    public void applyBitmap(View v, Bitmap bitmap, boolean immediate) {
        // A null bitmap shows the no-art image, so a reused row does not keep another album's art.
        if(bitmap == null) {
            ((TrackRowHolder) v.getTag()).albumArtView.setImageResource(R.drawable.noalbumart);
            return;
        }
        TrackRowHolder holder = (TrackRowHolder) v.getTag();
        BitmapDrawable drawable = null;
        try {
            drawable = new BitmapDrawable(v.getResources(), bitmap);
        } catch (Exception ignored){
            ignored.printStackTrace();
        }

        if (immediate) {
            holder.albumArtView.setImageDrawable(drawable);
        } else {
            // A BitmapDrawable built without a bitmap draws nothing, so the transition fades from
            // blank to the art.
            Drawable transparent = new BitmapDrawable(v.getResources());
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {transparent, drawable});
            holder.albumArtView.setImageDrawable(transition); // setBackgroundDrawable sets the background of the view
            transition.startTransition(100);
        }
    }
}
