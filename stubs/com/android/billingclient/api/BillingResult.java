/*
 * Stand-in for the billing client's result of a request (com.android.billingclient.api), which is not served
 * here. There is no store: see BillingClient for what the stand-in answers.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The debug message. */
    public String a() {
        return debugMessage;
    }

    /** The response code (0 OK, 1 user cancelled, 7 item already owned, 8 item not owned...). */
    public int b() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{" + responseCode + ", " + debugMessage + "}";
    }

}
