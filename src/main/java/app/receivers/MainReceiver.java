/*
 * Reacts to boot and charger plug or unplug broadcasts, ignoring any other action. It takes a wake
 * lock and queues a Wifi toggle through the job dispatcher, tagged with the broadcast's action. On
 * Android O and later it also starts the charger monitor service after boot.
 */
package app.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.services.ChargerMonitorService;
import app.services.WifiTogglerService;

import d.wls.BaseService;
import d.wls.JobDispatcherService;

public final class MainReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;

        Log.d("C+W#40/2.3.12", "0ca2277f-409f41ce-9d606439-1334581a.MainReceiver -> onReceive() -> " + intent);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED: {
                // Passes 10000L as the time argument for the wake lock before any work is handed
                // off.
                BaseService.acquireWakelock(context, "0ca2277f-409f41ce-9d606439-1334581a.MainReceiver", 10000L);

                { // Hand the Wifi toggling for this broadcast over to the job dispatcher.
                    final WifiTogglerService.TaskIntentBuilder b =
                            WifiTogglerService.TaskIntentBuilder.createToggleIntent(context);
                    b.setBroadcastAction(action);
                    JobDispatcherService.dispatch(context,
                            b.createPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                }

                // From Android O, implicit power broadcasts no longer reach receivers declared in
                // the manifest, so a runtime monitor is needed from then on. Older versions stop
                // here, because this receiver already gets every plug change.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) break;

                // Only boot starts the monitor; power broadcasts that arrive here have already had
                // their toggle queued above.
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    ChargerMonitorService.MonitorCommand.startMonitor(context).startBestService();
                }
                break;
            }
        }
    }
}
