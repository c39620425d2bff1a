/*
 * Wraps three bitmap operations. blur goes through the Blurry library's Blur.of, using a
 * BlurFactor sized to the source; cropBitmap forwards to FrameActivity.cropBitmap; and
 * createScaledBitmap uses Bitmap.createScaledBitmap.
 */
package com.norsato.android.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.norsato.android.framelibrary.FrameActivity;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/** Blurs, crops and scales bitmaps into new bitmaps. */
public class BitmapScaler {

    /** A blurred copy of the same size. */
    public Bitmap blur(Context context, Bitmap source, int radius) {
        // Width and height come from the source so the factor covers the whole bitmap; only the
        // radius comes from the caller.
        BlurFactor factor = new BlurFactor();
        factor.width = source.getWidth();
        factor.height = source.getHeight();
        factor.radius = radius;
        return Blur.of(context, source, factor);
    }

    /** The given rectangle of the source, as FrameActivity.cropBitmap cuts it. */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        return FrameActivity.cropBitmap(source, x, y, width, height, filter);
    }

    /**
     * With filter set to true the bitmap is scaled with bilinear filtering, and with false it uses
     * nearest sampling.
     */
    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }
}
