/*
 * Loads gallery thumbnails for the Smoothie grid, keyed by MediaStore image ID. getItemParams
 * reads a row's _ID from the adapter's cursor, and loadItemFromMemory answers from an in-memory
 * LRU cache. On a cache miss, loadItem decodes a downsampled bitmap sized to the image_width and
 * image_height dimensions and stores it in that cache. displayItem then places the bitmap in the
 * cell's album-art view, fading it in when it was freshly decoded; each instance owns its own
 * cache.
 */
package com.weldelix.newplaylistmanager;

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
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.Adapter;

import org.lucasr.smoothie.ItemLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Smoothie loader that decodes, caches and fades in gallery thumbnails.
 */
public class ThumbnailItemManager extends ItemLoader<Long, Bitmap> {
    private final Context context;
    /**
     * Bounded by total bitmap bytes rather than entry count, because sizeOf reports bytes.
     */
    private final LruCache<Long, Bitmap> bitmapCache;

    public ThumbnailItemManager(Context context) {
        this.context = context;

        // Use 40% of the maximum heap for the cache
        int memoryCapacityInBytes = (int)(Runtime.getRuntime().maxMemory() * .4f);

        // Initialize thumbnail cache
        bitmapCache = new LruCache<Long, Bitmap>(memoryCapacityInBytes) {

            @Override
            protected int sizeOf(Long imageId, Bitmap bitmap) {
                return sizeOfBitmap(imageId, bitmap);
            }

            protected int sizeOfBitmap(Long imageId, Bitmap bitmap) {
                // Bytes held by the pixels: a 200×200 ARGB_8888 bitmap has 800 bytes per row, so
                // 800 × 200 = 160,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap loadItemFromMemory(Long imageId) {
        return bitmapCache.get(imageId);
    }

    @Override
    public Long getItemParams(Adapter adapter, int position) {
        // The adapter's item at this position is its cursor moved to that row, so _ID is read from
        // that row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        long imageId = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Images.Media._ID));
        return imageId;
    }

    /**
     * The sample factor comes from the shorter side; for example, a 1200×900 image with a 150×150
     * target gives round(900/150) = 6, while an image within the target keeps 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the bounds first, then decodes fully with the computed sample size on a reopened
     * stream, since the first pass consumed the original one. An IOException, including a missing
     * image, is printed and yields null.
     */
    private Bitmap decodeSampledBitmap(Uri u, int targetWidth, int targetHeight) {
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            is = context.getContentResolver().openInputStream(u);

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            if (is != null) {
                is.close();
            }
            is = context.getContentResolver().openInputStream(u);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    @Override
    public Bitmap loadItem(Long imageId) {
        Uri u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));

        Resources r = context.getResources();

        // Pixel sizes come from resources, so the target follows the screen density.
        int targetWidth = r.getDimensionPixelSize(R.dimen.image_width);
        int targetHeight = r.getDimensionPixelSize(R.dimen.image_height);

        Bitmap bitmap = decodeSampledBitmap(u, targetWidth, targetHeight);

        // Failed decodes are not cached, so a later request tries the decode again.
        if (bitmap != null) {
            bitmapCache.put(imageId, bitmap);
        }

        return bitmap;
    }

    @Override
    public void displayItem(View view, Bitmap bitmap, boolean fromCache) {
        // Null means the decode failed; the cell keeps whatever image it already shows.
        if (bitmap == null) {
            return;
        }

        // The cell's tag must be a TrackRowHolder whose albumArtView is set.
        TrackRowHolder holder = (TrackRowHolder) view.getTag();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(view.getResources(), bitmap);

        // Cached bitmaps appear at once; freshly decoded ones fade in from an empty drawable over
        // 200 ms.
        if (fromCache) {
            holder.albumArtView.setImageDrawable(bitmapDrawable);
        } else {
            BitmapDrawable emptyDrawable = new BitmapDrawable(view.getResources());

            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[] {
                            emptyDrawable,
                            bitmapDrawable
                    });

            holder.albumArtView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        }
    }
}
