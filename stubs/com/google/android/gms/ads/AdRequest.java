/* Plain stand-in for the ad SDK's ad request: it carries nothing and loads nothing. */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /** Build. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
