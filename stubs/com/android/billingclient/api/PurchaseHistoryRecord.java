/*
 * Stand-in for the billing client's purchase history record (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {

    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    /** The SKU. */
    public String d() {
        return sku;
    }

}
