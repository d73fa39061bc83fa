package app.ads;

import android.content.Context;
import android.os.Bundle;

import app.prefs.AppSettings;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import commons.ads.BaseAdHelper;

public final class AdHelper extends BaseAdHelper {

    static {

        // Filled once, when the class loads, before any ad request is built; BaseActivity also
        // registers every ID in this shared set as a consent test device.
        testDeviceIds.add("44352E84EDB48DE3C068DD06118A5DDA");
        testDeviceIds.add("736027494FCEF210838D09EFF6C5EF64");
        testDeviceIds.add("0932824758F9E866511D01876052711B");
        testDeviceIds.add("780E3AAA86A81A0A6F7E08A3878D90BE");
        testDeviceIds.add("777FE54150C42BE098B34C01467A26A3");
        testDeviceIds.add("73371FD84DC5ABE8CFCE9D681C5ACACF");
    }

    /**
     * Gets AdMob ad unit ID for rewarded video ads.
     *
     * @param context the context.
     * @return the ad unit ID for rewarded video ads.
     */
    public static String getAdUnitId(Context context) {

        // The test-mode branch uses a sample ad unit; all other runs get the second ID.
        return isTestMode(context)
                /*
                 * TEST.
                 */
                ? "ca-app-pub-3940256099942544/5224354917"
                /*
                 * PRODUCTION.
                 */
                : "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * Creates {@link AdRequest}.
     *
     * @param context context.
     * @return an {@code AdRequest} object.
     */
    public static AdRequest createAdRequest(Context context) {

        RequestCustomizer customizer;
        // Only NON_PERSONALIZED adds extras; every other status, including unknown, builds the
        // request with a null customizer.
        switch (AppSettings.ConsentStore.getConsentStatus(context)) {
            case NON_PERSONALIZED:
                customizer = builder -> {

                    Bundle extras = new Bundle();
                    // "npa" set to "1" asks AdMob for non-personalized ads; it travels as extras
                    // keyed by the AdMob adapter class.
                    extras.putString("npa", "1");

                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                };
                break;
            default:
                customizer = null;
        }

        return buildRequest(customizer);
    }

}
