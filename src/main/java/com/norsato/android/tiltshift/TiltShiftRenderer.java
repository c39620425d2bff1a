/*
 * Lays a blurred bitmap over whatever the canvas already holds and erases the blur where the focus
 * is. Work happens in an offscreen layer: the blur is stretched to width x height, and a gradient
 * mask drawn with DST_OUT removes it in proportion to the mask's opacity. Restoring the layer
 * blends the result down. Callers draw the sharp image first. Any mode other than ROUND, NONE
 * included, takes the band path.
 */
package com.norsato.android.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Draws the tilt shift effect: the blurred image over the canvas, clear in the focus area and
 * fading to full blur from the focus edge out to twice the focus size.
 */
public class TiltShiftRenderer {

    public static void draw(Canvas canvas, Bitmap blurred, int width, int height, TiltShiftParams params) {
        // The layer confines DST_OUT to the blur; without it, the mask would also erase the sharp
        // image beneath.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(blurred, null, new Rect(0, 0, width, height), paint);

        // The mask is opaque where the image stays sharp; DST_OUT cuts the blur away there.
        float cx = params.centerX * width;
        float cy = params.centerY * height;
        // Size is a fraction of the shorter side; for example, 0.25 on 800x600 gives r = 150 px.
        float r = params.size * Math.min(width, height);
        Shader mask;
        if (params.mode == TiltShiftParams.TiltMode.ROUND) {
            // Stops at 0, 0.5 and 1 of radius 2r: opaque out to r, fading to clear at 2r; past
            // that, CLAMP stays clear and the full blur shows.
            mask = new RadialGradient(cx, cy, 2 * r, new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        } else {
            // The band runs along the angle; the gradient goes across it.
            double a = Math.toRadians(params.angle);
            // (nx, ny) is the band's normal, scaled to 2r; angle 0 gives (0, 2r), a vertical
            // gradient and so a horizontal band.
            float nx = (float) -Math.sin(a) * 2 * r;
            float ny = (float) Math.cos(a) * 2 * r;
            // The gradient spans 4r. Its stops at 0.25 and 0.75 sit r on either side of the
            // centre, so the mask is opaque within r of the line and clear beyond 2r.
            mask = new LinearGradient(cx - nx, cy - ny, cx + nx, cy + ny,
                    new int[]{Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                    new float[]{0f, 0.25f, 0.75f, 1f}, Shader.TileMode.CLAMP);
        }
        paint.setShader(mask);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawRect(0, 0, width, height, paint);
        canvas.restoreToCount(layer);
    }
}
