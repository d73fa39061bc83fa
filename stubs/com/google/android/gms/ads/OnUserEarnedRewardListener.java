/*
 * Stand-in for the ad service's reward listener
 * (com.google.android.gms.ads.OnUserEarnedRewardListener), which is not served here.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);

}
