/*
 * Stand-in for the ad service's rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd),
 * which is not served here. There is no ad network: load answers onAdFailedToLoad (no ad to
 * show) unless a test's own call to give() has handed it an ad. An ad that was given, when shown,
 * hands its RewardItem to the listener, then calls the dismissal callback.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.ArrayDeque;
import java.util.Queue;

public class RewardedAd {

    private static final Queue<RewardedAd> GIVEN = new ArrayDeque<>();

    private final RewardItem rewardItem;
    private FullScreenContentCallback callback;

    public RewardedAd(RewardItem rewardItem) {
        this.rewardItem = rewardItem;
    }

    /** Gives an ad for the next load to answer with. For tests only: nothing else calls it. */
    public static synchronized void give(RewardedAd ad) {
        GIVEN.add(ad);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        RewardedAd ad;
        synchronized (RewardedAd.class) {
            ad = GIVEN.poll();
        }
        // Answers at once on the caller's thread and ignores adUnitId and request, whereas the
        // real load answers later on the main thread.
        if (ad != null)
            callback.onAdLoaded(ad);
        else
            callback.onAdFailedToLoad(new LoadAdError(3, "No ad to show."));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Nothing is displayed and the activity is ignored.
        listener.onUserEarnedReward(rewardItem);
        if (callback != null)
            callback.a();
    }

}
