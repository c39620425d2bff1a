package com.norsato.android.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/** Blurs, crops and scales bitmaps into new bitmaps. */
public class BitmapScaler {

    /** A blurred copy of the same size. */
    public Bitmap blur(Context context, Bitmap source, int radius) {
        BlurFactor factor = new BlurFactor();
        factor.width = source.getWidth();
        factor.height = source.getHeight();
        factor.radius = radius;
        return Blur.of(context, source, factor);
    }

    /** The given rectangle of the source; parts outside the source stay transparent. */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        new Canvas(cropped).drawBitmap(source, -x, -y, paint);
        return cropped;
    }

    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }
}
