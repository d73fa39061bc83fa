/*
 * Stand-in for the ad service's entry point (com.google.android.gms.ads.MobileAds), which is not
 * served here. Ads are not rebuilt: starting it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Starts the ad service. */
    public static void initialize(Context context) {
    }

}
