/*
 * Builds AdMob requests from one shared set of test device IDs. buildRequest registers every ID in
 * the set, then hands the builder to an optional customizer, then builds. isTestMode reads the
 * debuggable flag from the application info.
 */
package commons.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.ads.AdRequest;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseAdHelper {

    /**
     * Test device IDs, shared by every ad request and by the consent information (see
     * BaseActivity); subclasses fill it when they load.
     */
    public static final Set<String> testDeviceIds = new LinkedHashSet<>();

    /**
     * Lets a caller add its own settings to an ad request before it is built.
     */
    public interface RequestCustomizer {

        void customize(AdRequest.Builder builder);

    }

    /**
     * Checks whether ads run in test mode: a debuggable build.
     *
     * @param context the context.
     * @return {@code true} in test mode.
     */
    protected static boolean isTestMode(Context context) {
        // The flag is one bit of the flags mask, so any nonzero AND result means the build is
        // debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Builds an ad request with all test devices.
     *
     * @param customizer optional customizer, given the builder before the request is built.
     * @return the ad request.
     */
    protected static AdRequest buildRequest(RequestCustomizer customizer) {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String deviceId : testDeviceIds)
            builder.addTestDevice(deviceId);
        // The customizer runs after the test devices are added, so it sees them and can add more;
        // null skips this step.
        if (customizer != null)
            customizer.customize(builder);
        return builder.build();
    }

}
