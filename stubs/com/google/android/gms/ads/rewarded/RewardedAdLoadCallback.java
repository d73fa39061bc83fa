/*
 * Stand-in for the ad service's rewarded-ad load callback
 * (com.google.android.gms.ads.rewarded.RewardedAdLoadCallback), which is not served here.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

}
