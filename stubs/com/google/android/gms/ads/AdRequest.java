/*
 * Stand-in for the ad service's request, which is not rebuilt here. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code that AdView's stand-in reports: no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
