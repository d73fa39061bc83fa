/*
 * Switches Wi-Fi on while the battery reports charging or full, and off otherwise, as a started
 * service. onStartCommand dispatches on the intent action. Each toggle request becomes a
 * ToggleTask passed to submitTask, and the returned Future is stored in a map shared between the
 * service's calling thread and the task threads. Before switching off, a task may post a
 * ten-second countdown notification. Tapping it finishes the task early, and its Cancel action or
 * dismissal cancels the task's Future; connecting power during the countdown also aborts the
 * toggle. TaskIntentBuilder builds the intents that drive all three actions, and every task
 * removes itself from the map when run() ends.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.prefs.AppSettings;
import app.prefs.RequestCodes;

import d.wls.BaseService;
import d.wls.IntentTask;
import d.wls.ToastsService;

import haibison.chargepluswifi.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs toggle tasks and routes finish and cancel requests to them by task ID, using the tasks map
 * declared below as the registry of live tasks.
 */
public final class WifiTogglerService extends BaseService {

    private static final String TAG = "C+W#40/2.3.12";

    /**
     * Used on Android O and later to create the notification channel, and on every version as the
     * channel of the countdown notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "f1f51740-adbf-495a-a409-7c7c88e9ca92";

    /**
     * The tasks. Key is the {@code Runnable} ({@link IntentTask} actually), value is the {@code Future} used to
     * cancel it.
     */
    private final Map<IntentTask, Future> tasks = Collections.synchronizedMap(new HashMap<IntentTask, Future>());

    /**
     * Public intent-builder.
     */
    public static class TaskIntentBuilder extends BaseService.IntentBuilder {

        /**
         * Private, so intents are only obtained through the static factories below, and each one
         * has logging switched on.
         */
        private TaskIntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, WifiTogglerService.class, action, data);
            setLogging(true);
        }

        /**
         * Builds a toggle intent.
         *
         * @param context the context.
         * @return toggle intent.
         */
        @NonNull
        public static TaskIntentBuilder createToggleIntent(@NonNull Context context) {
            // Carries no task ID; callers may add the triggering broadcast with setBroadcastAction
            // so that onStartCommand can skip duplicate tasks after boot.
            return new TaskIntentBuilder(context, INTENT_ACTION_TOGGLE_WIFI_BASED_ON_POWER_CONNECTION, null);
        }

        /**
         * Builds a finish task intent.
         *
         * @param context the context.
         * @param taskId  the task ID to finish.
         * @return finish task intent.
         */
        @NonNull
        public static TaskIntentBuilder createFinishTaskIntent(@NonNull Context context, int taskId) {
            // The ID must be non-negative, because onStartCommand treats a missing or negative ID
            // (read with default -1) as no request.
            TaskIntentBuilder b = new TaskIntentBuilder(context, INTENT_ACTION_FINISH_TASK, null);
            b.setTaskId(taskId);
            return b;
        }

        /**
         * Builds a cancel task intent.
         *
         * @param context the context.
         * @param taskId  the task ID to cancel.
         * @return cancel task intent.
         */
        @NonNull
        public static TaskIntentBuilder createCancelTaskIntent(@NonNull Context context, int taskId) {
            // Handled like the finish intent, except that onStartCommand calls cancel(true) on the
            // matching task's Future instead of flagging it.
            TaskIntentBuilder b = new TaskIntentBuilder(context, INTENT_ACTION_CANCEL_TASK, null);
            b.setTaskId(taskId);
            return b;
        }

        /**
         * The unchecked cast returns this builder typed as whatever subtype the caller assigns it
         * to, so chained calls keep their type.
         */
        @NonNull
        public <T extends TaskIntentBuilder> T setTaskId(int taskId) {
            this.getIntent().putExtra(KEY_TASK_ID, taskId);
            return (T) this;
        }

        /**
         * Stored only as a string extra; onStartCommand compares it against ACTION_BOOT_COMPLETED,
         * and ToggleTask logs it.
         */
        public <T extends TaskIntentBuilder> T setBroadcastAction(@NonNull String broadcastAction) {
            this.getIntent().putExtra(KEY_BROADCAST_ACTION, broadcastAction);
            return (T) this;
        }
    }

    /**
     * Action to toggle on/off Wi-Fi on power changes. Optional extra {@link #KEY_BROADCAST_ACTION}: if it is
     * {@link Intent#ACTION_BOOT_COMPLETED} and a {@link ToggleTask} is already running, no new task is started.
     */
    public static final String INTENT_ACTION_TOGGLE_WIFI_BASED_ON_POWER_CONNECTION =
            "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService.toggle_wifi_based_on_power_connection";
    /**
     * Action to finish a task. You can use it from notification triggers.
     * <p/>
     * You need a task ID, using {@link #KEY_TASK_ID}, in order to finish a task. See
     * {@link TaskIntentBuilder#setTaskId(int)}, or {@link TaskIntentBuilder#createFinishTaskIntent(Context, int)}.
     */
    public static final String INTENT_ACTION_FINISH_TASK =
            "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService.finish_task";

    /**
     * Same as {@link #INTENT_ACTION_FINISH_TASK}, but cancels the task's {@code Future}.
     */
    public static final String INTENT_ACTION_CANCEL_TASK =
            "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService.cancel_task";

    /**
     * Optional extra: original broadcast action.
     */
    private static final String KEY_BROADCAST_ACTION =
            "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService.broadcast_action";

    /**
     * A task's ID.
     */
    private static final String KEY_TASK_ID = "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService.task_id";

    /**
     * Returns START_NOT_STICKY for every handled action, so the system does not restart the
     * service with a null intent after killing it. Null and unrecognised intents are left to the
     * superclass.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        final String action = intent.getAction();

        if (INTENT_ACTION_TOGGLE_WIFI_BASED_ON_POWER_CONNECTION.equals(action)) {
            // Example: two boot-time toggle intents arriving together produce one ToggleTask,
            // because the second finds the first in the map. Toggle intents from other broadcasts
            // always start a new task.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getStringExtra(KEY_BROADCAST_ACTION))) {
                // Right after boot, don't start another toggle task if one is already running.
                synchronized (tasks) {
                    // A synchronized map only guards single calls, so iteration over its key set
                    // must hold the map's lock, as here and in the finish and cancel branches.
                    for (final IntentTask task : tasks.keySet()) {
                        if (task instanceof ToggleTask)
                            return Service.START_NOT_STICKY;
                    }
                }
            }

            final ToggleTask task = new ToggleTask(intent, flags, startId);
            // Held while submitting, so the task's own remove can only come after this put.
            synchronized (tasks) {
                // The Future is needed so that a later cancel intent can interrupt this task.
                tasks.put(task, submitTask(task));
            }

            return Service.START_NOT_STICKY;
        }

        if (INTENT_ACTION_FINISH_TASK.equals(action)) {
            // Only the first task whose instanceId matches is acted on, and only a ToggleTask can
            // be flagged. Any other matching task is left as it is.
            final int taskId = intent.getIntExtra(KEY_TASK_ID, -1);
            if (taskId < 0)
                return Service.START_NOT_STICKY;
            synchronized (tasks) {
                for (final IntentTask t : tasks.keySet()) {
                    if (t.instanceId == taskId) {
                        if (t instanceof ToggleTask)
                            ((ToggleTask) t).setFinishedEarly(true);
                        break;
                    }
                }
            }

            // Runs after the lock is released, so any pending intents carried by the request are
            // sent whether or not a task matched.
            IntentBuilder.sendPendingIntentsQuietly(intent);

            return Service.START_NOT_STICKY;
        }

        if (INTENT_ACTION_CANCEL_TASK.equals(action)) {
            final int taskId = intent.getIntExtra(KEY_TASK_ID, -1);
            if (taskId < 0)
                return Service.START_NOT_STICKY;
            synchronized (tasks) {
                for (final IntentTask t : tasks.keySet()) {
                    if (t.instanceId == taskId) {
                        // Works for any task type in the map. cancel(true) interrupts a running
                        // task, which ends the countdown sleep in
                        // checkForWifiPoweringOffNotification.
                        final Future f = tasks.get(t);
                        if (f != null)
                            f.cancel(true);
                        break;
                    }
                }
            }

            IntentBuilder.sendPendingIntentsQuietly(intent);

            return Service.START_NOT_STICKY;
        }

        // Null and unrecognised actions reach the same superclass handler.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Wi-Fi on or off to match the power connection.
     */
    private class ToggleTask extends IntentTask {

        /**
         * The class name doubles as the notification tag. Together with the fixed notification ID
         * it names one notification, so each update replaces it and the finally block removes it.
         */
        private final String className = ToggleTask.class.getName();
        private final String notificationTag = className;
        /**
         * Waits 0 ms, then vibrates for 100 ms. Used for the vibration after a successful toggle
         * (with repeat -1, meaning play once) and for the notification and its channel.
         */
        private final long[] vibrationPattern = new long[]{0, 100};

        /**
         * Marks a task has been finished early.
         */
        private volatile boolean finishedEarly;

        public ToggleTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        /**
         * Called on the task's thread. Every exit path removes this task from the map, and
         * stopService() is reached only after Wi-Fi was actually changed without interruption.
         */
        @Override
        public void run() {
            // The return value of acquireWakelock() serves as the Context for settings and toasts.
            // When the feature is disabled, the task leaves without touching Wi-Fi.
            if (!AppSettings.isEnabled(acquireWakelock())) {
                tasks.remove(this);
                return;
            }

            Log.i(TAG, "3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService -> run() >> broadcast action: "
                    + getIntent().getStringExtra(KEY_BROADCAST_ACTION));

            boolean done = false; // we don't need to call stopService() when this time is a fail

            try {
                // A null receiver returns the current sticky battery intent without registering
                // anything, giving the battery status at this moment.
                final Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                final boolean powerConnected = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Example: Wi-Fi already on while charging gives true == true, so the method
                // returns with done still false and the service is not stopped.
                if (wifiManager.isWifiEnabled() == powerConnected) {
                    // Wi-Fi state already matches the power connection.
                    return;
                }

                // The countdown runs only when switching off. It returns normally on timeout or an
                // early finish, and the code below then proceeds.
                if (!powerConnected)
                    checkForWifiPoweringOffNotification();

                // Set when power is reconnected or the Future is cancelled during the countdown.
                // Wi-Fi is then left unchanged.
                if (isThreadInterrupted())
                    return;
                // setWifiEnabled reports whether the request was accepted. That result selects the
                // vibration, the toast wording and the stopService() call.
                done = wifiManager.setWifiEnabled(powerConnected);

                /**
                 * Vibrate if having some change.
                 */
                if (done) {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibrationPattern, -1);
                }

                /**
                 * Show toast message.
                 */
                final String wifiState = getString(powerConnected ? R.string.on : R.string.off);
                // Example: switching on fails, so the toast reads the app name, a colon, and the
                // "cannot turn Wi-Fi" message filled with the "on" string.
                final String toastContent = String.format("%s: %s", getString(R.string.app_name),
                        getString(done ? R.string.pmsg__turning_wifi_x : R.string.pmsg__cannot_turn_wifi_x,
                                wifiState));
                ToastsService.showToast(acquireWakelock(), toastContent);
            } finally {
                // Checked again because the thread can be interrupted after the toggle has been
                // issued.
                if (done) {
                    if (!isThreadInterrupted())
                        stopService();
                }
                tasks.remove(this);
            }
        }

        /**
         * Checks if Wi-Fi Powering-off Notification should be shown. And if so, show it.
         * If user wants to cancel, Wi-Fi will not be powering-off.
         */
        private void checkForWifiPoweringOffNotification() {
            // Right after boot, the notification is always shown.
            final boolean justBooted = SystemClock.elapsedRealtime() <= 3 * 60 * 1000;
            // 3 * 60 * 1000 = 180000 ms, so within the first three minutes of uptime the settings
            // below are ignored and the countdown always appears.
            if (justBooted) {
                Log.i(TAG, String.format("3f4c3f89-2e7af945-00573580-551740a2.WifiTogglerService -> checkForWifiPoweringOffNotification() >> SystemClock.elapsedRealtime() = %,d",
                        SystemClock.elapsedRealtime()));
            }
            if (!justBooted) {
                // Skipped when the user has turned the notification off, or when full features are
                // absent and the reward expiration lies before now. Returning here lets run()
                // switch Wi-Fi off at once.
                if (!AppSettings.isPowerOffNotificationShown(acquireWakelock()))
                    return;
                if (!AppSettings.hasFullFeatures(acquireWakelock())
                        && AppSettings.getRewardExpiration(acquireWakelock()) < System.currentTimeMillis())
                    return;
            }

            // The receiver runs on the main thread while the loop polls on the task thread, so the
            // flag must be thread-safe.
            final AtomicBoolean powerConnected = new AtomicBoolean(false);
            final BroadcastReceiver wifiPoweringOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
                        powerConnected.set(true);
                }
            };
            registerReceiver(wifiPoweringOffReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

            final long createTime = System.currentTimeMillis();
            long lastNotified = 0;

            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            // Both PendingIntents carry this task's instanceId, so tapping or cancelling the
            // notification reaches this task through onStartCommand.
            final PendingIntent finishTaskIntent = TaskIntentBuilder.createFinishTaskIntent(
                    acquireWakelock(), instanceId)
                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final PendingIntent cancelTaskIntent = TaskIntentBuilder.createCancelTaskIntent(
                    acquireWakelock(), instanceId)
                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationManager notificationManager = (NotificationManager) getSystemService
                    (NOTIFICATION_SERVICE);
            final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            try {
                // Channels exist only on Android O and later. There, sound, vibration and
                // importance come from the channel rather than from the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH);

                    channel.setVibrationPattern(vibrationPattern);
                    if (uri != null) {
                        channel.setSound(uri, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
                    }

                    notificationManager.createNotificationChannel(channel);
                }

                boolean first = true;

                // Sleeps in 500 ms steps, posts at most every 2000 ms and times out at 10000 ms.
                // That gives about five posts, near 0, 2, 4, 6 and 8 seconds.
                while (true) {
                    if (System.currentTimeMillis() - createTime >= 10000)
                        /* Timeout! */
                        return;
                    // lastNotified starts at 0, so the first pass always posts.
                    if (System.currentTimeMillis() - lastNotified >= 2000) {
                        /**
                         * Update notification.
                         */
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(acquireWakelock(), NOTIFICATION_CHANNEL_ID);

                        builder.setContentText(getString(R.string.text__wifi_powering_off_notification__content));
                        builder.setSmallIcon(R.drawable.ic__stat__main);
                        builder.setLargeIcon(largeIconBitmap);
                        // A fixed time keeps the notification's timestamp the same across
                        // countdown updates.
                        builder.setWhen(createTime);
                        builder.setCategory(Notification.CATEGORY_SERVICE);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setVibrate(vibrationPattern);
                        builder.setContentIntent(finishTaskIntent);
                        // Swiping the notification away sends the cancel intent, so dismissing it
                        // aborts the switch-off just as the Cancel action does.
                        builder.setDeleteIntent(cancelTaskIntent);
                        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel),
                                cancelTaskIntent);

                        String message;
                        int remaining;

                        // Example: a post at 2600 ms elapsed gives (10000 - 2600) / 1000 = 7 by
                        // integer division. The Math.max call stops the value going below 0.
                        if (first)
                            remaining = 10;
                        else
                            remaining = (int) Math.max(0, ((10 * 1000 - (System.currentTimeMillis() - createTime)) /
                                    1000));

                        // remaining is both the plural quantity and the format argument.
                        message = getResources().getQuantityString(R.plurals.pmsg__turning_wifi_off_in_x_seconds,
                                remaining, remaining);

                        // Only the first post passes the message to setTicker(...) and, before Android O,
                        // the sound uri. Later posts change only the countdown text.
                        if (first) {
                            builder.setTicker(message);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && uri != null) {
                                builder.setSound(uri);
                            }

                            first = false;
                        }

                        builder.setContentTitle(message);

                        // Each post reuses the same tag and ID, so it updates the existing
                        // notification instead of stacking a new one.
                        notificationManager.notify(notificationTag, RequestCodes.wifiPoweringOffNotificationId, builder.build());

                        lastNotified = System.currentTimeMillis();
                    }

                    try {
                        Thread.sleep(500);
                        // A power-connected broadcast is turned into an InterruptedException so
                        // that it leaves through the same path as a cancelled Future.
                        if (powerConnected.get())
                            throw new InterruptedException(String.format("Received %s", Intent.ACTION_POWER_CONNECTED));
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // Marks the thread interrupted, so the isThreadInterrupted() check in
                        // run() keeps Wi-Fi on.
                        interruptThread();
                        return;
                    }
                    if (isThreadInterrupted())
                        return;
                    // Set by a notification tap. Returning normally lets run() switch Wi-Fi off
                    // without waiting for the timeout.
                    if (finishedEarly)
                        return;
                }
            } finally {
                // Wrapped so that an unregister failure is only logged, and the notification is
                // still cancelled and the bitmap recycled.
                try {
                    unregisterReceiver(wifiPoweringOffReceiver);
                } catch (Throwable t) {
                    Log.e(TAG, t.getMessage(), t);
                }
                notificationManager.cancel(notificationTag, RequestCodes.wifiPoweringOffNotificationId);
                // The bitmap was decoded here for this method alone and is not used after it
                // returns.
                largeIconBitmap.recycle();
            }
        }

        /**
         * Called from onStartCommand while the tasks lock is held. The volatile field makes the
         * value visible to the polling loop on the task thread.
         */
        public void setFinishedEarly(boolean finishedEarly) {
            this.finishedEarly = finishedEarly;
        }
    }

}
