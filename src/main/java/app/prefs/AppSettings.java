/*
 * Reads and writes the app's saved switches through SimpleSettingsProvider.Settings, each under a
 * fixed string key. The switches are the purchased flag, the reward expiry time, the ad consent
 * status, the on/off state and the power-off notification flag. Turning the app on or off also
 * sends a start or stop command to the charger monitor on Android O and later.
 */
package app.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import app.services.ChargerMonitorService;

import com.google.ads.consent.ConsentStatus;

import d.sp.simplesettings.SimpleSettingsProvider;
import d.wls.JobDispatcherService;

public final class AppSettings {

    public static final byte[][] payloadBytes = {
            /* P1 */ { /* key bytes */ }};


    /**
     * Sets full features.
     *
     * @param context
     *         the context.
     * @param fullFeatures
     *         {@code true} to set full features, {@code false} to remove full features.
     */
    public static void setFullFeatures(@NonNull Context context, boolean fullFeatures) {
        SimpleSettingsProvider.Settings.putValueDefault(context, "app.full_features", fullFeatures);
    }

    /**
     * <p>
     * Checks if the app was already purchased or not.
     * </p>
     *
     * @param context
     *         the context.
     * @return the result.
     */
    public static boolean hasFullFeatures(@NonNull Context context) {
        // Defaults to false when nothing is stored, so the app counts as unpurchased until
        // setFullFeatures(context, true) runs.
        final boolean result =
                SimpleSettingsProvider.Settings.getBoolean2(context, "app.full_features", false);
        return result;
    }

    /**
     * Stores an absolute time in epoch milliseconds. Callers treat features as unlocked while this
     * value is later than System.currentTimeMillis().
     */
    public static void setRewardExpiration(@NonNull Context context, long timeMillis) {
        SimpleSettingsProvider.Settings.putValueDefault(context, "app.full_features.reward.expiration_date", timeMillis);
    }

    public static long getRewardExpiration(@NonNull Context context) {
        // The default of 0 is earlier than any current clock reading, so an expiry that was never
        // set counts as already expired.
        return SimpleSettingsProvider.Settings.getLong(context, "app.full_features.reward.expiration_date", 0L);
    }


    public static final class ConsentStore {

        /**
         * Compares the stored text with every ConsentStatus name, ignoring case, so a value
         * written by setConsentStatus reads back as the same constant. A missing or unknown value
         * falls through to UNKNOWN.
         */
        public static ConsentStatus getConsentStatus(@NonNull Context context) {
            String consentStatus = SimpleSettingsProvider.Settings.getRawValue(context, "ads.admob.consent_status");
            for (ConsentStatus aConsentStatus : ConsentStatus.values()) {
                if (aConsentStatus.name().equalsIgnoreCase(consentStatus))
                    return aConsentStatus;
            }
            return ConsentStatus.UNKNOWN;
        }

        public static void setConsentStatus(@NonNull Context context, @NonNull ConsentStatus consentStatus) {
            SimpleSettingsProvider.Settings.putString(context, "ads.admob.consent_status", consentStatus.name());
        }

    }

    /**
     * Enables or disables the app, and on Android O+ starts or stops the charger monitor accordingly.
     *
     * @param context
     *         the context.
     * @param enabled
     *         {@code true} to enable C+W, {@code false} to disable it.
     */
    public static void setEnabled(@NonNull Context context, boolean enabled) {
        // The state is stored before the monitor command is sent. Below Android O, only the stored
        // value changes here.
        SimpleSettingsProvider.Settings.putValue(context, "app.on_off", enabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Wraps the start or stop command in a PendingIntent with request code 0 and
            // FLAG_UPDATE_CURRENT, then hands it to JobDispatcherService.
            JobDispatcherService.dispatch(context, (enabled
                    ? ChargerMonitorService.MonitorCommand.startMonitor(context)
                    : ChargerMonitorService.MonitorCommand.stopMonitor(context))
                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Checks if the app is enabled (ie "working"), or not.
     *
     * @param context
     *         the context.
     * @return {@code true} if it's enabled, {@code false} otherwise.
     */
    public static boolean isEnabled(@NonNull Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "app.on_off", false);
    }

    /**
     * Defaults to false. MainFragment turns its switch on only when this flag is set and features
     * are unlocked.
     */
    public static boolean isPowerOffNotificationShown(@NonNull Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "app.show_wifi_powering_off_notification", false);
    }

    public static void setPowerOffNotificationShown(@NonNull Context context, boolean show) {
        SimpleSettingsProvider.Settings.putValue(context, "app.show_wifi_powering_off_notification", show);
    }
}
