/*
 * Stand-in for the billing client's consume parameters (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

public final class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** New builder. */
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {

        private String purchaseToken;

        private Builder() {
        }

        /** Sets the purchase token. */
        public Builder a(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the parameters. */
        public ConsumeParams a() {
            return new ConsumeParams(purchaseToken);
        }

    }

}
