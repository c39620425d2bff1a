/*
 * Reads the ad-free flag from the default shared preferences under KEY_AD_FREE; a missing key
 * reads as false.
 */
package com.norsato.android.loader;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether ads are hidden: the stored purchase state, false until a purchase sets it. */
public final class AdPolicy {
    static final String KEY_AD_FREE = "ad_free";

    private AdPolicy() {
    }

    public static boolean isAdFree(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AD_FREE, false);
    }
}
