package com.galvolix.memory.cache.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales pictures down to the size of a grid cell, a third of the display's width.
 */
public class BitmapUtility {

    private static int cellSize(Context context) {
        return Math.max(1, context.getResources().getDisplayMetrics().widthPixels / 3);
    }

    /**
     * Decodes the image file at a power-of-two sample size that still covers a cell.
     */
    public static Bitmap compressImage(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int size = cellSize(context);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size
                && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap, keeping its shape, so that its longer side fits a cell.
     */
    public static Bitmap resizeImageForImageView(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float scale = (float) cellSize(context) / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
