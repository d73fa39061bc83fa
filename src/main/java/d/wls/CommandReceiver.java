/*
 * Broadcast receiver that turns two kinds of broadcasts into work: one fires a wrapped
 * PendingIntent, the other starts a wrapped service intent. In both paths, if the caller or this
 * app holds WAKE_LOCK and a positive wake-up time is given, it first asks BaseService to hold a
 * partial wake lock for that many milliseconds, keyed by an identifier read from the intent's data
 * URI. On Android O and later the work goes through JobDispatcherService or
 * startForegroundService, because background starts are restricted there; older releases send or
 * start directly.
 */
package d.wls;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class CommandReceiver extends BroadcastReceiver {

    /**
     * Prefix for every action and extra key below, so senders must build their intents with these
     * exact strings.
     */
    private static final String CLASS_NAME = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";
    private static final String RUN_COMMAND = CLASS_NAME + ".RUN_COMMAND",
            RUN_FOREGROUND_SERVICE = CLASS_NAME + ".RUN_FOREGROUND_SERVICE",
            COMMAND = CLASS_NAME + ".COMMAND",
            WAKEUP_TIME = CLASS_NAME + ".WAKEUP_TIME",
            SERVICE = CLASS_NAME + ".SERVICE";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Checked once up front; without the permission the work still runs and only the wake
            // lock is skipped.
            boolean permitted = android.content.pm.PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK);
            if (RUN_COMMAND.equals(action)) {
                final PendingIntent pendingIntent = intent.getParcelableExtra(COMMAND);
                if (permitted) {
                    long wakeupTime = intent.getLongExtra(WAKEUP_TIME, 0L);
                    // A missing or zero extra yields 0, which skips the wake lock; for example
                    // WAKEUP_TIME=5000 holds it for 5000 ms.
                    if (wakeupTime > 0L) {
                        // The wake lock identifier is the data URI's query parameter named by the
                        // COMMAND key, trimmed.
                        String identifier = intent.getData().getQueryParameter(COMMAND).trim();
                        Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + identifier);
                        BaseService.acquireWakelock(context, identifier, wakeupTime);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobDispatcherService.dispatch(context, pendingIntent);
                } else {
                    pendingIntent.send();
                }
            } else if (RUN_FOREGROUND_SERVICE.equals(action)) {
                final Intent serviceIntent = intent.getParcelableExtra(SERVICE);
                if (permitted) {
                    long wakeupTime = intent.getLongExtra(WAKEUP_TIME, 0L);
                    if (wakeupTime > 0L) {
                        // Here the identifier is the last path segment of the data URI, not a
                        // query parameter.
                        String identifier = intent.getData().getLastPathSegment().trim();
                        Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + identifier);
                        BaseService.acquireWakelock(context, identifier, wakeupTime);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch(Throwable e) {
            Log.e("wls::c87d1ef1::0.9.0", e.getMessage(), e);
        }
    }

}
