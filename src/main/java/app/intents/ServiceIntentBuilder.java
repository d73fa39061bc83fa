package app.intents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ServiceIntentBuilder extends IntentBuilder {

    public ServiceIntentBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    /**
     * Always a plain startService, whatever the API level.
     */
    public ComponentName startPlainService() {
        return startService();
    }

    /**
     * Foreground start from API 26, plain start below.
     */
    public ComponentName startBestService() {
        return startServiceCompat();
    }

}
