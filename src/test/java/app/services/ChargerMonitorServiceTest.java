/*
 * Drives ChargerMonitorService through its whole life. A start command brings it to the foreground
 * with a titled, tappable notification, and its task registers a receiver for both power actions.
 * A power broadcast is then forwarded as a WifiTogglerService start, and a stop command ends both
 * the foreground state and the service. All steps run in that order on one controller, and each
 * asynchronous step is awaited before the next.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.function.BooleanSupplier;

import app.prefs.AppSettings;
import haibison.chargepluswifi.R;

@RunWith(RobolectricTestRunner.class)
public class ChargerMonitorServiceTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 × 10 ms, about two seconds, idling the main looper so posted work can
        // make the condition true. The final assert fails the test if it never does.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void monitorShowsNotificationForwardsPowerEventAndStops() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        AppSettings.setEnabled(app, true);
        final ServiceController<ChargerMonitorService> controller = Robolectric.buildService(ChargerMonitorService.class,
                ChargerMonitorService.MonitorCommand.startMonitor(app).getIntent()).create().startCommand(0, 1);
        final ShadowService service = shadowOf(controller.get());
        await(() -> service.getLastForegroundNotification() != null);
        final Notification n = service.getLastForegroundNotification();
        assertEquals(app.getString(R.string.text__charger_monitor_service),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(n.contentIntent);
        // MonitorTask registers its receiver after it shows the notification.
        await(() -> shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
                r.getBroadcastReceiver().getClass().getName().startsWith(ChargerMonitorService.class.getName() + "$")
                        && r.getIntentFilter().hasAction(Intent.ACTION_POWER_CONNECTED)
                        && r.getIntentFilter().hasAction(Intent.ACTION_POWER_DISCONNECTED)));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        Intent forwarded;
        do {
            // Skips other queued service starts until it reaches the WifiTogglerService one. If
            // none is queued, the loop ends with null.
            forwarded = shadowOf(app).getNextStartedService();
        } while (forwarded != null && !WifiTogglerService.class.getName().equals(forwarded.getComponent().getClassName()));
        assertEquals(WifiTogglerService.INTENT_ACTION_TOGGLE_WIFI_BASED_ON_POWER_CONNECTION, forwarded.getAction());

        // Sends the stop command to the same running instance with start id 2, the way a second
        // start would arrive.
        controller.withIntent(ChargerMonitorService.MonitorCommand.stopMonitor(app).getIntent()).startCommand(0, 2);
        await(service::isForegroundStopped);
        await(service::isStoppedBySelf);
    }
}
