/*
 * Wraps a context and an intent meant for an activity. Chained calls such as addNewTaskFlags
 * change that one shared intent and return the builder, cast to whatever subtype the caller asks
 * for. Then start launches the intent, or createPendingIntent wraps it.
 */
package app.intents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityIntentBuilder extends IntentBuilder {

    private static final String keyPrefix = "e.f.g.a";
    /**
     * Each key is keyPrefix plus a suffix, so these keys use a different prefix from the keys in
     * IntentBuilder.
     */
    public static final String EXTRA_TITLE = keyPrefix + ".TITLE";
    public static final String EXTRA_THEME = keyPrefix + ".THEME";
    public static final String EXTRA_STYLES = keyPrefix + ".STYLES";
    public static final String EXTRA_ATTR_STYLES = keyPrefix + ".ATTR_STYLES";

    public ActivityIntentBuilder(final Context context, final Intent intent) {
        super(context, intent);
    }

    public PendingIntent createPendingIntent(final int requestCode, final int flags, final Bundle options) {
        // The base class may rewrite the intent's data URI first when logging is on, and it drops
        // options below JELLY_BEAN.
        return createActivityPendingIntent(requestCode, flags, options);
    }

    public <T extends ActivityIntentBuilder> T addNewTaskFlags() {
        // The flags are ORed into any flags already set, and none are removed. The result is a new
        // task with the old task and any matching activities cleared.
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * The intent is complete: returns this builder, ready for start or createPendingIntent.
     */
    public <T extends ActivityIntentBuilder> T build() {
        return (T) this;
    }

    public void start() {
        startActivity();
    }

    public PendingIntent createPendingIntent(final int requestCode, final int flags) {
        // Passing null options means no launch options are used.
        return createPendingIntent(requestCode, flags, null);
    }

}
