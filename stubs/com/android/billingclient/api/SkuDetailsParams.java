/*
 * Stand-in for the billing client's SKU details query (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {

    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** New builder. */
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> skus = new ArrayList<>();
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** Sets the SKU type. */
        public Builder a(String type) {
            this.type = type;
            return this;
        }

        /** Builds the query. */
        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus, type);
        }

    }

}
