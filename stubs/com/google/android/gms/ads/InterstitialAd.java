/* Plain stand-in for the ad SDK's full-screen ad: it loads nothing, so it is never ready. */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false; the SDK's reflects loading.
        return false;
    }

    public void show() {
    }
}
