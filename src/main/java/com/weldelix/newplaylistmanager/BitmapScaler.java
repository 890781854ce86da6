/*
 * Scales a bitmap to fit within a maximum width and height, keeping its aspect ratio; a
 * non-positive limit returns the bitmap unchanged.
 */
package com.weldelix.newplaylistmanager;

import android.graphics.Bitmap;

/**
 * Provides methods to scale a bitmap into a given size.
 */
public class BitmapScaler {
  // scale and keep aspect ratio
  public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
    if (maxHeight > 0 && maxWidth > 0) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      float ratioBitmap = (float) width / (float) height;
      float ratioMax = (float) maxWidth / (float) maxHeight;

      int finalWidth = maxWidth;
      int finalHeight = maxHeight;
      // A relatively wider box keeps maxHeight, else maxWidth: a 100x50 image (ratio 2) in 80x80
      // (ratio 1) becomes 80x40.
      if (ratioMax > ratioBitmap) {
        finalWidth = (int) ((float)maxHeight * ratioBitmap);
      } else {
        finalHeight = (int) ((float)maxWidth / ratioBitmap);
      }
      bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
      return bitmap;
    } else {
      return bitmap;
    }
  }
}
