/*
 * Stand-in for the ad service's listener, which is not rebuilt here: the screens override these
 * calls to show or hide their banner.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
