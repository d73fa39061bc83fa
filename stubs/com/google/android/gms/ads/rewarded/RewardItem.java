/*
 * Stand-in for the ad service's reward (com.google.android.gms.ads.rewarded.RewardItem), which is
 * not served here. The code reads none of its members.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

}
