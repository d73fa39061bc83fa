/*
 * Stand-in for the ad service's load error (com.google.android.gms.ads.LoadAdError), which is not
 * served here.
 */
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{" + code + ", " + message + "}";
    }

}
