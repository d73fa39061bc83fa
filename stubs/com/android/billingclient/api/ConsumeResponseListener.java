/*
 * Stand-in for the billing client's consume listener (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

}
