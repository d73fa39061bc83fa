/*
 * Stand-in for the ad service's full-screen callback
 * (com.google.android.gms.ads.FullScreenContentCallback), which is not served here.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    /** The ad was dismissed. */
    public void a() {
    }

}
