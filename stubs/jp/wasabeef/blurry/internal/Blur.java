// Plain stand-in for Blurry's internal Blur (the library no longer serves it): a box blur in Java.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Blur {

    /** A new width x height copy of the source, box-blurred by the radius (0 leaves it sharp). */
    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int w = factor.width;
        int h = factor.height;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(source, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        box(px, w, h, factor.radius, 1, w);
        box(px, h, w, factor.radius, w, 1);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel over radius neighbours each side along lines of len pixels. */
    private static void box(int[] px, int len, int lines, int radius, int step, int lineStep) {
        int[] line = new int[len];
        int n = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = px[l * lineStep + i * step];
            }
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    int p = line[Math.max(0, Math.min(len - 1, k))];
                    a += p >>> 24;
                    r += p >> 16 & 0xFF;
                    g += p >> 8 & 0xFF;
                    b += p & 0xFF;
                }
                px[l * lineStep + i * step] = a / n << 24 | r / n << 16 | g / n << 8 | b / n;
            }
        }
    }
}
