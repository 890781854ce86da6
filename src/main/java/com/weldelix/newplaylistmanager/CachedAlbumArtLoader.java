/*
 * Loads album art for list rows and keeps the decoded bitmaps in an LRU cache sized from the app's
 * memory class. Each row's key is the album id of a randomly chosen track by that row's artist.
 * The four loader overrides only delegate: getItemParams picks the key, loadItemFromMemory reads
 * the cache, loadItem decodes a downsampled image from the media store album-art URI and adds it
 * to the cache, and displayItem shows the bitmap, or a placeholder, in the row's TrackRowHolder
 * image view.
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
import java.util.Random;

public class CachedAlbumArtLoader  extends org.lucasr.smoothie.SimpleItemLoader<Long, Bitmap> {
    /**
     * Used to query the tracks of the row's artist.
     */
    private TrackQueries albumQuery = new TrackQueries();

    private final Context context;

    private final LruCache<Long, Bitmap> bitmapCache;

    @Override
    public Bitmap loadItemFromMemory(Long albumId) {
        return getCachedBitmap(albumId);

    }

    @Override
    public void displayItem(View view, Bitmap bitmap, boolean fromMemory) {
        displayBitmap(view,bitmap, fromMemory);

    }

    @Override
    public Long getItemParams(Adapter a, int i) {
        return getRandomAlbumId(a,i);
    }

    @Override
    public Bitmap loadItem(Long key) {
        return loadAlbumArt(key);
    }

    public CachedAlbumArtLoader(Context context) {
        this.context = context;

        // Cache capacity is in kilobytes: a memory class of 64 MB gives 65536.
        final int maxMemoryKiloBytes = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024;

        bitmapCache = new LruCache<Long, Bitmap>(maxMemoryKiloBytes) {

            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Bitmap bytes are divided by 1024 to match the kilobyte capacity; a 200x200
                // ARGB_8888 bitmap has 800 row bytes, so 800*200/1024 = 156.
                return bitmapSize(key, bitmap) / 1024;
            }

            protected int bitmapSize(Long key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }



    public Bitmap getCachedBitmap(Long key) {
        return bitmapCache.get(key);
    }

    /**
     * Reads the artist _ID from the Cursor the adapter returns for position, so the adapter's
     * items must be cursors with that column. Returns 0 when the query gives no cursor or no rows;
     * otherwise nextInt(count) picks a row in 0..count-1, so the same artist can get a different
     * album id on each call.
     */
    public Long getRandomAlbumId(Adapter a, int position){
        Long albumId = 0L;

        Cursor c = (Cursor)a.getItem(position);
        String artistId = c.getString(c.getColumnIndex(MediaStore.Audio.Artists._ID));

        Cursor cursor = albumQuery.queryTracksByArtist(context, artistId);

        if(cursor != null && cursor.moveToFirst()){
            int trackCount = cursor.getCount();
            Random random = new Random();
            int randomRow = random.nextInt(trackCount);
            cursor.moveToPosition(randomRow);
            albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        }
        if (cursor != null) {
            cursor.close();
        }

        return albumId;

    }

    /**
     * Decodes in two passes: the first reads only the image bounds to choose inSampleSize, the
     * second decodes the pixels at that reduced size. The stream is reopened between them because
     * the first decode has consumed it. A URI that cannot be opened leaves the result null.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        InputStream imageStream = null;
        try {
            imageStream = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {

                }
            }
            imageStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);


        } catch (FileNotFoundException e) {
            // no album art for this album: return what was decoded so far
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {

                }
            }
        }

        return bitmap;
    }


    public Bitmap loadAlbumArt(Long albumId) {
        // The album id is appended as the last path segment of the media store album-art content
        // URI.
        Uri someUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = Uri.withAppendedPath(someUri, String.valueOf(albumId));

        Bitmap bitmap = null;
        final Resources res = context.getResources();
        // Target size comes from dimension resources, in pixels.
        final int width = res.getDimensionPixelSize(R.dimen.image_width);
        final int height = res.getDimensionPixelSize(R.dimen.image_height);

        try {
            bitmap = decodeSampledBitmap(uri, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only successful decodes are cached, so a missing image leaves no cache entry for its
        // album id.
        if (bitmap != null) {
            bitmapCache.put(albumId, bitmap);
        }

        return bitmap;
    }

    /**
     * Returns 1 unless the image exceeds the request in either dimension; then it divides the
     * shorter side by its requested size and rounds: a 1000x600 image with reqHeight 200 gives
     * round(600/200) = 3.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth ) {

            // Calculate ratios of height and width to requested height and width
            if (width > height){
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

        }
        return inSampleSize;
    }

    /**
     * The view's tag must be a TrackRowHolder; a null bitmap falls back to the noalbumart
     * drawable.
     */
    public void displayBitmap(View view, Bitmap bitmap, boolean fromMemory) {
        if (bitmap != null) {
            final TrackRowHolder holder = (TrackRowHolder) view.getTag();

            BitmapDrawable artBitmap = null;
            try {
                artBitmap = new BitmapDrawable(view.getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fromMemory) {
                // Loaded from memory: show the image at once.
                holder.albumArtView.setImageDrawable(artBitmap);
            } else {
                // Otherwise fade in from an empty image.
                BitmapDrawable emptyBitmap = new BitmapDrawable(view.getResources());
                final TransitionDrawable drawable = new TransitionDrawable(
                        new Drawable[] { emptyBitmap, artBitmap });
                holder.albumArtView.setImageDrawable(drawable);
                drawable.startTransition(100);
            }


        } else {
            ((TrackRowHolder) view.getTag()).albumArtView.setImageResource(R.drawable.noalbumart);
        }
    }

}
