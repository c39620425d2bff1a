/*
 * Chooses bitmap sides small enough for the device's heap: both public sizes cap a requested size
 * with fittingSide, which shares half the heap among count square ARGB bitmaps.
 */
package com.norsato.android.dialog;

import android.app.ActivityManager;
import android.content.Context;

/** Image sizes that fit the device's memory. */
public class ImageUtils {

    /** Called on every frame change. */
    public static void onFrameChanged(Context context) {
        // Nothing to do: the editor decodes and draws the new frame itself.
    }

    /** The side of the saved image: defaultSize, or less when one such bitmap does not fit. */
    public static int getSaveSize(Context context, int defaultSize) {
        return Math.min(defaultSize, fittingSide(context, 1));
    }

    /** The side to load count images at: base, or less when count such bitmaps do not fit. */
    public static int getLoadSize(Context context, int count, float base) {
        // Example: with 64 MB and count 4, 64 MB / 2 / 16 bytes leaves 2097152 pixels and a side
        // of 1448, so a base of 600 stays 600.
        return Math.min((int) base, fittingSide(context, count));
    }

    /**
     * The longest square side whose ARGB_8888 bitmaps (4 bytes a pixel) fit count times into half
     * the heap, the smaller of the VM limit and the memory class. Example: 16 MB gives 1448 for one.
     */
    private static int fittingSide(Context context, int count) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Converted to bytes before comparing, since the memory class is in megabytes.
        long heap = Math.min(Runtime.getRuntime().maxMemory(), manager.getMemoryClass() * 1024L * 1024L);
        return (int) Math.sqrt(heap / 2 / (4.0 * count));
    }
}
