/*
 * Static lookups only; the private constructor blocks instances, and each call resolves the id
 * through the given Context's current resources.
 */
package com.norsato.android.ads;

import android.content.Context;

import beauty.sweet.camera.selfie.R;

/** The ad unit ids, kept in string resources. */
public final class AdConfig {
    private AdConfig() {
    }

    public static String getBannerAdUnitId(Context context) {
        return context.getString(R.string.banner_ad_unit_id);
    }

    public static String getInterstitialAdUnitId(Context context) {
        return context.getString(R.string.interstitial_ad_unit_id);
    }
}
