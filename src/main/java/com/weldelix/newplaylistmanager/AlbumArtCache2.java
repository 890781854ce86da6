/*
 * Loads, caches and shows album art for list rows through the smoothie SimpleItemLoader callbacks,
 * each of which forwards to a public method of this class. getItemParams turns a row into an album
 * id via MediaStoreHelper, and loadItemFromMemory checks the LRU cache. loadItem decodes a
 * downsampled bitmap from the MediaStore album-art URI and caches it. displayItem then puts that
 * bitmap, or a placeholder, into the row's TrackRowHolder image view. The cache is capped in bytes
 * from the device memory class, and fetchAlbumArt is the only method that adds to it.
 */
package com.weldelix.newplaylistmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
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

public class AlbumArtCache2 extends org.lucasr.smoothie.SimpleItemLoader<Long, Bitmap> {

	private MediaStoreHelper resolver = new MediaStoreHelper();
	private final Context context;

	/**
	 * Keyed by album id, the same id that fetchAlbumArt appends to the album-art URI.
	 */
	private final LruCache<Long, Bitmap> bitmapCache ;

	// Item loader callbacks, delegating to the typed methods below
	@Override
	public Bitmap loadItemFromMemory(Long albumId) {
		return getCachedBitmap(albumId);
	}

	@Override
	public void displayItem(View parent, Bitmap bitmap, boolean isRecycledView) {
		showBitmap(parent, bitmap, isRecycledView);
	}

	@Override
	public Long getItemParams(Adapter adapter, int position) {
		return getAlbumId(adapter, position);
	}

	@Override
	public Bitmap loadItem(Long albumId) {
		return fetchAlbumArt(albumId);
	}
		 
	//Constructor
	public AlbumArtCache2(Context context) {
		this.context = context;
		
		int memClass = ((ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes and sizeOf counts bytes, so the cap is an eighth of the
        // memory class in bytes: 8 MB for a memory class of 64.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            // A bitmap is charged for the bytes of its pixel buffer: a 200x200 ARGB_8888 bitmap
            // has 800 row bytes, so it counts 160,000 toward the cap.
            @Override
            protected int sizeOf(Long key, Bitmap value) {
                 // The cache size will be measured in bytes rather than number of items.
 
        	return value.getRowBytes() * value.getHeight();
 
            }
		
	};
		
        }
	
	public Long getAlbumId(Adapter adapter, int position) {

		 // The adapter item's string form is treated as a file path, which MediaStoreHelper
		 // resolves to the album id used as cache key and URI suffix.
		 String path = adapter.getItem(position).toString();
		 long albumId = resolver.getAlbumIdForPath( context,  path ); 
		 return albumId;
	}

	/**
	 * Decodes in two passes: the first reads only the image bounds to pick a sample size, and the
	 * second decodes the pixels at that size. Returns null when opening the URI throws
	 * FileNotFoundException.
	 */
	private Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {

		InputStream input = null;
        try {       	
            
        	 input = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try {
                if (input != null) {
                    // The bounds pass has consumed this stream, so it is closed and the URI is
                    // opened again for the pixel pass.
                    input.close();
                }
            } catch (IOException e) {
            	e.printStackTrace();
            }
            input = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        return null;
    }

	//Method for handling the downsizing
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	 // Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    // Scales by the rounded ratio along the shorter side: a 600x400 image with a 100x100
	    // request gives round(400/100) = 4, decoding about 150x100. An image within the request in
	    // both directions keeps 1. A ratio under 0.5 rounds to 0, which BitmapFactory treats like
	    // 1.
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	    
	      // Calculate ratios of height and width to requested height and width
	    if (width > height){
	    	inSampleSize = Math.round((float)height / (float)reqHeight);
	    }else{
	    inSampleSize = Math.round((float)width / (float)reqWidth);
	    }
	    }
	    return inSampleSize;
	    }

	public Bitmap fetchAlbumArt(Long albumId) {
		 // The path where album art resides
		 Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"),
		 String.valueOf(albumId));
		 
		 // Height and width are calculated from the resource viz the size of the ImageView specified as R.Dimensions
		 Resources r = context.getResources();
		 int dimen = r.getDimensionPixelSize(R.dimen.image_width);
		 int dimen2 = r.getDimensionPixelSize(R.dimen.image_height);

		 Bitmap bmp = null;
		 try{
			 // The album id is the last path segment of the album-art URI, and the image_width and
			 // image_height dimensions are the decode target.
			 bmp = decodeSampledBitmap(uri,dimen, dimen2);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 // A null result leaves no cache entry, so getCachedBitmap keeps returning null for that
		 // album.
		 if (bmp != null) {
		 bitmapCache.put(albumId, bmp);
		 }
		 return bmp;

		}

	public Bitmap getCachedBitmap(Long albumId) {
		return bitmapCache.get(albumId);
	}

	/**
	 * The parent's tag must be a TrackRowHolder. A recycled row gets the bitmap at once, while a
	 * new row fades in from an empty drawable over 100 ms. A null bitmap shows the noalbumart
	 * drawable.
	 */
	public void showBitmap(View parent, Bitmap bitmap, boolean isRecycledView) {
		if (bitmap != null) {
			// Set the album art
            TrackRowHolder tag = ((TrackRowHolder) parent.getTag());
            Drawable bitmapDrawable = null;
            try{
            	bitmapDrawable = new BitmapDrawable(parent.getResources(), bitmap);
            }catch (Exception e){
            	e.printStackTrace();
            }
            if (isRecycledView) {
            	tag.albumArtView.setImageDrawable(bitmapDrawable);
            } else {
            	BitmapDrawable emptyDrawable = new BitmapDrawable(parent.getResources());
                TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                        emptyDrawable, bitmapDrawable });
                tag.albumArtView.setImageDrawable(drawable);
                drawable.startTransition(100);
		}
		} else {
			((TrackRowHolder) parent.getTag()).albumArtView.setImageResource(R.drawable.noalbumart);
		}
	}
}
