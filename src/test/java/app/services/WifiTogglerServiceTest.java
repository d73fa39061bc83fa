/*
 * Checks the countdown warning that WifiTogglerService can show before turning Wi-Fi off after
 * unplugging. Setup leaves the device discharging, with Wi-Fi on and the warning setting on.
 * unplug() starts a toggle and waits for the single notification, and send() replays one of that
 * notification's pending intents into the same service instance. The tests vary full features and
 * the reward expiry to cover an immediate tap, a cancel, power coming back, and no warning at all.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import app.prefs.AppSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WifiTogglerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by unplug() and reused by send(), so unplug() must run first.
     */
    private ServiceController<WifiTogglerService> service;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 × 10 ms, about ten seconds, idling the main looper each round.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void unplugged() {
        // Encrypted settings are keyed to the signing certificate: give the host one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        AppSettings.setEnabled(app, true);
        AppSettings.setPowerOffNotificationShown(app, true);
        // Wi-Fi starts on so the tests can see whether the service turns it off.
        wifi.setWifiEnabled(true);
        // Sticky, so the service reads a discharging status when it looks up the battery intent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Three minutes after boot: the warning rests on the settings alone.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    }

    /** Unplugging with the warning on: returns the countdown notification once it is posted. */
    private Notification unplug() throws InterruptedException {
        service = Robolectric.buildService(WifiTogglerService.class,
                WifiTogglerService.TaskIntentBuilder.createToggleIntent(app).getIntent()).create().startCommand(0, 1);
        // Exactly one notification is expected: the countdown.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private void send(android.app.PendingIntent pi) {
        // Instead of firing the pending intent, this delivers its saved intent as a new start
        // command with id 2, so it reaches the same controller's instance.
        service.withIntent(shadowOf(pi).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void tapOnCountdownTurnsWifiOffAtOnce() throws InterruptedException {
        AppSettings.setFullFeatures(app, true);
        Notification n = unplug();
        // With full features the notification carries one action; the test taps the content intent
        // instead.
        assertEquals(1, n.actions.length);
        send(n.contentIntent);
        await(() -> !wifi.isWifiEnabled());
        await(() -> shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelOrPowerBackKeepsWifiOn() throws InterruptedException {
        // A reward that expires a minute from now grants the warning without full features.
        AppSettings.setRewardExpiration(app, System.currentTimeMillis() + 60000);
        // actions[0] cancels the countdown, which removes the notification.
        send(unplug().actions[0].actionIntent);
        await(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // A fresh toggle replaces the service field. The power-connected broadcast below must then
        // clear its countdown.
        unplug();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        await(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // Gives any delayed toggle time to run before Wi-Fi is checked.
        Thread.sleep(200);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void noWarningWithoutFullFeaturesOrReward() throws InterruptedException {
        // An expiry 1 ms in the past with no full features means the toggle turns Wi-Fi off with
        // no countdown.
        AppSettings.setRewardExpiration(app, System.currentTimeMillis() - 1);
        Robolectric.buildService(WifiTogglerService.class,
                WifiTogglerService.TaskIntentBuilder.createToggleIntent(app).getIntent()).create().startCommand(0, 1);
        await(() -> !wifi.isWifiEnabled());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
