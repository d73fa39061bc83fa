/*
 * Runs a foreground task on Android O and later that registers a runtime receiver for charger plug
 * and unplug, and starts the Wifi toggler with each broadcast's action. MonitorCommand builds
 * start and stop intents, which onStartCommand handles. The shared runningTask reference holds at
 * most one MonitorTask: it is set by compare-and-set on start and cleared by the task itself when
 * its run ends. While the app setting is enabled, the task polls until it is cancelled or
 * interrupted. Its finally block then unregisters the receiver, drops the notification, frees the
 * slot and stops its start id.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.activities.MainActivity;
import app.prefs.AppSettings;
import app.prefs.RequestCodes;

import app.fragments.ActivityWithFragments;
import app.intents.ServiceIntentBuilder;
import d.wls.BaseService;
import d.wls.IntentTask;

import haibison.chargepluswifi.R;

import java.util.concurrent.atomic.AtomicReference;

public final class ChargerMonitorService extends BaseService {

    /**
     * The constructor is private, so the start and stop factories below are the only ways to build
     * these intents; logging is switched on for both.
     */
    public static final class MonitorCommand extends ServiceIntentBuilder {
        /**
         * onStartCommand switches on these exact strings, so both must stay compile-time
         * constants.
         */
        private static final String ACTION_START =
                "522f868f-c1494d38-1a8b2a97-a3f451ba.START_MONITOR";
        private static final String ACTION_STOP  =
                "522f868f-c1494d38-1a8b2a97-a3f451ba.STOP_MONITOR";

        private MonitorCommand(Context context, String action, Uri data) {
            super(context, ChargerMonitorService.class, action, data);
            setLogging(true);
        }

        public static MonitorCommand startMonitor(Context context) {
            return new MonitorCommand(context, ACTION_START, null);
        }

        public static MonitorCommand stopMonitor(Context context) {
            return new MonitorCommand(context, ACTION_STOP, null);
        }


    }//MonitorCommand

    /**
     * Non-static, so it calls the service's own registerReceiver, startForeground and stopSelf.
     */
    private final class MonitorTask extends IntentTask {

        /**
         * The same reference as the service's runningTask, passed in so the task can clear its own
         * entry when it ends.
         */
        private final AtomicReference<MonitorTask> taskRef;
        /**
         * Kept in a field so tearDownNotification can recycle the bitmap after the notification is
         * removed.
         */
        private Bitmap icon;

        public MonitorTask(Intent intent, int flags, int startId, AtomicReference<MonitorTask> ref) {
            super(intent, flags, startId);
            taskRef = ref;
        }

        private final BroadcastReceiver chargerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("C+W#40/2.3.12", "522f868f-c1494d38-1a8b2a97-a3f451ba -> onReceive() -> " + intent);

                final String action = intent.getAction();
                if (action == null) return;

                switch (action) {
                    case Intent.ACTION_POWER_CONNECTED:
                    case Intent.ACTION_POWER_DISCONNECTED: {
                        final WifiTogglerService.TaskIntentBuilder b =
                                WifiTogglerService.TaskIntentBuilder.createToggleIntent(context);
                        b.setBroadcastAction(action);
                        // Starts the toggler directly rather than through the job dispatcher used
                        // by MainReceiver.
                        b.startPlainService();
                        break;
                    }
                }
            }
        };

        private void showNotification() {
            final long when = System.currentTimeMillis();
            icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            final PendingIntent pendingIntent = new ActivityWithFragments.IntentBuilder(
                    ChargerMonitorService.this.getContext(), MainActivity.class)
                    .enableDefaults()
                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Channels exist only from Android O. Creating a channel with an id that already
            // exists does not add a second one, so this is repeated on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final CharSequence name = getString(R.string.text__charger_monitor_service);
                final NotificationChannel channel = new NotificationChannel(
                        "51614315-242d-45ac-b10b-88de27e53554", name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                        .createNotificationChannel(channel);
            }

            // The channel id here must match the one created above; below O, NotificationCompat
            // ignores it.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ChargerMonitorService.this.getContext(),
                    "51614315-242d-45ac-b10b-88de27e53554")
                    .setContentTitle(getString(R.string.text__charger_monitor_service))
                    .setContentText(getString(R.string.msg__this_is_a_lightweight_service))
                    .setSmallIcon(R.drawable.ic__stat__main)
                    .setLargeIcon(icon)
                    .setWhen(when)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pendingIntent);

            // startForeground rejects an ID of 0, so the id used here must stay
            // non-zero.
            startForeground(RequestCodes.chargerMonitorNotificationId, notificationBuilder.build());
        }

        private void tearDownNotification() {
            // Passing true removes the notification as well, so the icon is no longer in use when
            // it is recycled.
            stopForeground(true);
            if (icon != null) icon.recycle();
        }

        @Override
        public void run() {
            try {
                Log.i("C+W#40/2.3.12", "522f868f-c1494d38-1a8b2a97-a3f451ba -> starting " + MonitorTask.class.getName());
                showNotification();

                final IntentFilter chargerIntentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                chargerIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                registerReceiver(chargerReceiver, chargerIntentFilter);

                // When the setting is off, the loop is skipped and the finally block runs at once.
                // The notification then appears only briefly and the service stops.
                if (AppSettings.isEnabled(ChargerMonitorService.this.getContext())) {
                    // Keeps this task's thread alive so the receiver stays registered. A cancel or
                    // interrupt is noticed within one 100 ms sleep.
                    while (!isCancelled() && !isThreadInterrupted()) {
                        try {
                            Thread.sleep(100l);
                        } catch (InterruptedException e) {
                            Log.e("C+W#40/2.3.12", e.getMessage(), e);
                            break;
                        }
                    }
                }//if
            } finally {
                Log.i("C+W#40/2.3.12", "522f868f-c1494d38-1a8b2a97-a3f451ba -> stopping " + MonitorTask.class.getName());
                try {
                    // unregisterReceiver throws IllegalArgumentException if registration never
                    // happened, for example if showNotification threw first. The catch lets the
                    // cleanup go on.
                    unregisterReceiver(chargerReceiver);
                } catch (Throwable e) {
                    Log.e("C+W#40/2.3.12", e.getMessage(), e);
                }

                tearDownNotification();

                // Runs only when the task was neither interrupted nor cancelled and isFinished
                // reports true. A cancel from ACTION_STOP skips it.
                if (!isThreadInterrupted() && !isCancelled() && isFinished()) {
                    stopService();
                }

                if (taskRef != null) {
                    // Compare-and-set clears the slot only if it still holds this task, leaving
                    // any newer task in place.
                    taskRef.compareAndSet(this, null);
                }
                // stopSelf with a start id stops the service only if no later start request has
                // arrived since.
                stopSelf(getStartId());
            }
        }
    }//MonitorTask

    /**
     * Null while no monitor is running.
     */
    private final AtomicReference<MonitorTask> runningTask = new AtomicReference<>();

    @Override
    protected boolean isLongRunning() {return false;}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below O, or for a null intent, everything goes to the base class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case MonitorCommand.ACTION_START: {
                        // A fast path that avoids building a task while one is running. The
                        // compareAndSet below still handles two starts racing here.
                        if (runningTask.get() != null) {
                            return START_NOT_STICKY;
                        }
                        final MonitorTask task = new MonitorTask(intent, flags, startId, runningTask);
                        if (runningTask.compareAndSet(null, task)) {
                            executeTask(task);
                        }
                        // Asks the system to redeliver this start intent if the process is killed,
                        // so the monitor resumes.
                        return START_REDELIVER_INTENT;
                    }
                    case MonitorCommand.ACTION_STOP: {
                        final MonitorTask task = runningTask.get();
                        if (task != null) {
                            // Cancelling ends the poll loop, and the task's finally block does all
                            // the cleanup. Nothing further is needed here.
                            task.cancel();
                        }
                        return START_NOT_STICKY;
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
