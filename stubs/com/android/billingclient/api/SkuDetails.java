/*
 * Stand-in for the billing client's SKU details (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

public final class SkuDetails {

    final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    /** The SKU type ("inapp" or "subs"). */
    public String c() {
        return type;
    }

}
