/*
 * Stand-in for the billing client's purchase (com.android.billingclient.api), which is not served
 * here. Purchases exist only when a test registers one through BillingClient.registerPurchase.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    final String type;
    private final String sku;
    private final String token;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String type, String sku, String token, long purchaseTime) {
        this.type = type;
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    /** The purchase state: 1 purchased. */
    public int b() {
        // Always 1 in this stub, whereas a real purchase can also report a pending state.
        return 1;
    }

    /** The purchase time, in milliseconds since the epoch. */
    public long c() {
        return purchaseTime;
    }

    /** The purchase token. */
    public String d() {
        return token;
    }

    /** The SKU. */
    public String f() {
        return sku;
    }

    /** Whether the purchase has been acknowledged. */
    public boolean g() {
        return acknowledged;
    }

    public static final class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** The purchases. */
        public List<Purchase> b() {
            return purchases;
        }

        /** The response code. */
        public int c() {
            return responseCode;
        }

    }

}
