/*
 * Decodes photo files within a size bound in two passes, bounds first and pixels second, and runs
 * a callback after an optional interstitial ad.
 */
package com.norsato.android.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.InterstitialAd;

/** Loads photos from files at a bounded size. */
public class BitmapLoader {

    /**
     * Decodes the file with its longer side at most maxSize, or returns null when it is missing or
     * undecodable. Decodes sampled by the largest power of two that keeps the longer side at least
     * maxSize, then scales down the rest: 3000 px with maxSize 600 decodes at 750 px and scales to 600.
     */
    public static Bitmap load(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Dimensions of 0 or less mean the bounds pass could not read the file.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // A 1000 px photo with maxSize 600 keeps sample 1, since 500 is below 600, and is then
        // scaled by 0.6.
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling alone can land exactly on maxSize, as 1200 px does at sample 2, and then no
        // scaled copy is made.
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // The unscaled decode is recycled because its longer side differs from maxSize, so scaled
        // is a separate bitmap.
        bitmap.recycle();
        return scaled;
    }

    /** Shows the ad when it has loaded, then calls the callback once, at once. */
    public static void showInterstitial(BitmapLoadCallback callback, InterstitialAd ad, Activity activity,
                                        String tag) {
        if (ad != null && ad.isLoaded()) {
            ad.show();
        }
        // Runs right after show is requested, without waiting for the ad to close.
        callback.onFinished();
    }

    public interface BitmapLoadCallback {
        void onFinished();
    }
}
