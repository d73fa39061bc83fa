/*
 * Runs the main receiver end to end under Robolectric. Each test sets a battery status, sends a
 * power broadcast, and checks the Wi-Fi state, vibration and toasts that follow. Here the job
 * system keeps a scheduled job but does not run its work item. power() makes up for this by
 * starting WifiTogglerService directly, then running any ToastsService starts so their toasts can
 * be seen. It must be called on the main thread, since it drains the main looper while the toggle
 * runs on the service's pool.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.prefs.AppSettings;
import app.services.WifiTogglerService;
import d.wls.ToastsService;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** Sets the battery status, sends the power broadcast, and runs the toggle that MainReceiver dispatches. */
    private void power(String action, int status) throws InterruptedException {
        // Clearing jobs first means the count check below sees only the job that this broadcast
        // schedules.
        app.getSystemService(JobScheduler.class).cancelAll();
        // The broadcast is sticky, so a later read of the battery-changed intent returns this
        // status even though nothing was registered when it was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
        app.sendBroadcast(new Intent(action));
        // Delivers the broadcast to the receiver on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // The shadow JobScheduler keeps the job but not its work item: start what the item sends.
        final Intent toggle = WifiTogglerService.TaskIntentBuilder.createToggleIntent(app)
                .setBroadcastAction(action).getIntent();
        final WifiTogglerService service =
                Robolectric.buildService(WifiTogglerService.class, toggle).create().startCommand(0, 1).get();
        // The task runs on the service's pool; the service stops itself once it ends.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent started;
        // Drains every queued service start. Only ToastsService starts are run; the others are
        // dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ToastsService.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildService(ToastsService.class, started).create().startCommand(0, 1);
        }
        // Lets the toast posted by ToastsService reach the shadow toast record.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiFollowsPowerWhileEnabled() throws InterruptedException {
        // Puts the clock four minutes past boot, the same point that WifiTogglerServiceTest's
        // setup uses.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        AppSettings.setEnabled(app, true);
        wifi.setWifiEnabled(false);

        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(wifi.isWifiEnabled());
        // Index 1 of a vibration pattern is the first on-duration; index 0 is the delay before it.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
        // Passing the toast text as the message shows the actual text when the suffix check fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("on"));

        power(Intent.ACTION_POWER_DISCONNECTED, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("off"));
    }

    @Test
    public void nothingChangesWhileAppIsOff() throws InterruptedException {
        wifi.setWifiEnabled(false);
        // power() still finds one pending job here, so the receiver schedules the toggle even
        // while the app is off. The service then leaves Wi-Fi and toasts alone.
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
