/*
 * Wraps one photo path and decodes it either whole or as a thumbnail sampled from the file's
 * bounds.
 */
package com.norsato.android.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One photo file of the gallery. A file that cannot be decoded gives null.
 */
public class GalleryImage {
    final String path;

    public GalleryImage(String path) {
        this.path = path;
    }

    /**
     * The file the thumbnail is decoded from.
     */
    public String getThumbnail() {
        return path;
    }

    /**
     * Sampled down by powers of two while the shorter side stays at least size.
     */
    public Bitmap decodeThumbnail(int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo with size 200 doubles through 2, 4 and 8 (3000 / 16 = 187 is
        // below 200), decoding at 500x375.
        while (side / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap decodeBitmap() {
        return BitmapFactory.decodeFile(path);
    }
}
