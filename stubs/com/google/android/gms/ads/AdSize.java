/* Plain stand-in for the ad SDK's ad size: only the banner size, which loads nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {
    /** Banner, 320x50 dp. */
    public static final AdSize g = new AdSize(50);

    /**
     * Height only; the SDK's AdSize also carries width.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** Height in pixels. */
    public int a(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                context.getResources().getDisplayMetrics());
    }
}
