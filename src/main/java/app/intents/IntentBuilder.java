/*
 * Holds a context and one mutable intent that subclasses share. Every start method and
 * pending-intent factory reads the intent through getLaunchIntent. When the logging flag is set,
 * both pending-intent factories first rewrite the intent's data URI through IntentDataHelper. The
 * static helpers read a list of PendingIntents from an intent's extra and send each one.
 */
package app.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class IntentBuilder {

    private static final String keyPrefix = "e.f.g.c";
    private static final String EXTRA_CALLER_ATTACHMENT = keyPrefix + ".CALLER_ATTACHMENT";
    private static final String EXTRA_MESSENGERS = keyPrefix + ".MESSENGERS";
    public static final String EXTRA_POST_PENDING_INTENTS = keyPrefix + ".POST_PENDING_INTENTS";

    private final Context context;
    private final Intent intent;
    /**
     * When true, the pending-intent factories change the intent's data in place before wrapping
     * it.
     */
    private boolean logging = false;

    public IntentBuilder(final Context context, final Intent intent) {
        super();
        this.context = context;
        this.intent = intent;
    }

    public static ArrayList<PendingIntent> getPendingIntents(final Intent intent) {
        // This returns null when the extra is absent.
        return intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
    }

    public static boolean sendPendingIntentsQuietly(final Intent intent) {
        return sendPendingIntents(intent, true);
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Start destination.
     */
    public void startActivity() {
        context.startActivity(getLaunchIntent());
    }

    public ComponentName startServiceCompat() {

        final Intent intent = getLaunchIntent();

        // From Android O on, a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }

        return context.startService(intent);

    }

    public ComponentName startService() {
        return context.startService(getLaunchIntent());
    }


    /**
     * Returns false when there is no list or the list is empty, and true only when every send
     * succeeded. When quietly is false, the first failure throws and the rest are not sent. When
     * quietly is true, every intent is tried. For example, with three intents and the second
     * failing, all three are sent and the result is false.
     */
    public static boolean sendPendingIntents(final Intent intent, boolean quietly) throws RuntimeException {
        final ArrayList<PendingIntent> pendingIntents = getPendingIntents(intent);
        if (pendingIntents == null || pendingIntents.isEmpty()) {
            return false;
        }
        int errors = 0;
        for (final PendingIntent pendingIntent : pendingIntents) {
            try {
                pendingIntent.send();
            } catch (final Throwable e) {
                if (quietly) {
                    Log.e("res::0.1.24", e.getMessage(), e);
                    ++errors;
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        return errors == 0;
    }

    public Context getContext() {
        return context;
    }

    public final boolean isLogging() {
        return logging;
    }

    public final void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Every start and pending-intent path goes through this method, so overriding it changes what
     * all of them send.
     */
    public Intent getLaunchIntent() {
        return intent;
    }

    protected PendingIntent createActivityPendingIntent(int requestCode, int flags, Bundle options) {

        if (isLogging()) {
            // PendingIntents are told apart by intent filter fields, which include data but not
            // extras. Putting the extras into the data URI therefore keeps intents that differ
            // only in extras from sharing one PendingIntent.
            IntentDataHelper.fillDataUri(context, intent, "res");
        }

        // The overload that takes options exists only from JELLY_BEAN, so on older versions the
        // options are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return PendingIntent.getActivity(context, requestCode, getLaunchIntent(), flags, options);
        }
        return PendingIntent.getActivity(context, requestCode, getLaunchIntent(), flags);
    }

    protected PendingIntent createServicePendingIntent(int requestCode, int flags) {

        if (isLogging()) {
            IntentDataHelper.fillDataUri(context, intent, "res");
        }

        return PendingIntent.getService(context, requestCode, getLaunchIntent(), flags);
    }

    /**
     * The flags are ORed in, so they can be added but never cleared this way.
     */
    public <T extends IntentBuilder> T addFlags(final int flags) {
        intent.addFlags(flags);
        return (T) this;
    }
}
