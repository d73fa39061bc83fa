/*
 * Stand-in for the ad consent library's status (com.google.ads.consent.ConsentStatus), which is
 * not served here.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
