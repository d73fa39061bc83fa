/*
 * Counterpart of the activity builder for services. It wraps an intent aimed at a service and
 * either starts it with startService, starts it with the version-dependent foreground start, or
 * wraps it in a service PendingIntent.
 */
package app.intents;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ServiceIntentBuilder extends IntentBuilder {

    public ServiceIntentBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    public ServiceIntentBuilder(final Context context, final Class<?> serviceClass, final String action, final Uri data) {
        // This constructor makes an explicit intent, so with logging on, fillDataUri will add a
        // data URI to it.
        this(context, new Intent(action, data, context, serviceClass));
    }

    public PendingIntent createPendingIntent(final int requestCode, final int flags) {
        return createServicePendingIntent(requestCode, flags);
    }

    public ComponentName startPlainService() {
        return startService();
    }

    /**
     * Builds the intent and starts the service with it, through startPlainService.
     */
    public ComponentName build() {
        // Unlike ActivityIntentBuilder.build, this launches the service and returns its
        // ComponentName rather than the builder.
        return startPlainService();
    }

    public ComponentName startBestService() {
        // From Android O on, this uses startForegroundService.
        return startServiceCompat();
    }

}
