package com.norsato.android.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/** Blurs and scales bitmaps into new bitmaps. */
public class BitmapScaler {

    /** A blurred copy of the same size. */
    public Bitmap blur(Context context, Bitmap source, int radius) {
        BlurFactor factor = new BlurFactor();
        factor.width = source.getWidth();
        factor.height = source.getHeight();
        factor.radius = radius;
        return Blur.of(context, source, factor);
    }

    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }
}
