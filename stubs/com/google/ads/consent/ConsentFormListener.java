/*
 * Stand-in for the ad consent library's form listener (com.google.ads.consent.ConsentFormListener),
 * which is not served here.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    /** The form has loaded. */
    public void onConsentFormLoaded() {
    }

    /** The form has opened. */
    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }

}
