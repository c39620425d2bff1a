/*
 * Maps the light effect list onto EffectAdjustFragment.applyLightFilter, offering COUNT effects.
 */
package com.norsato.android.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.norsato.android.squareartlibrary.EffectAdjustFragment;

/**
 * The light effects offered in the filter list after the colour filters.
 */
public class LightFilterHelper {

    /** How many light effects there are */
    public static final int COUNT = 6;

    public LightFilterHelper(Context context) {
    }

    /** Apply light effect i (0 to COUNT - 1) to the bitmap in place */
    public void applyFilter(Bitmap bitmap, int i) {
        // The numbers passed on start at 1: effect 0 becomes 1 and effect 5 becomes 6.
        EffectAdjustFragment.applyLightFilter(bitmap, i + 1);
    }
}
