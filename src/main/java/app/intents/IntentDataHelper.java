/*
 * Gives an explicit intent a data URI built from the package name, the component class, the sorted
 * categories and the action. It then writes each extra into that URI as a query parameter, so
 * intents that differ only in extras end up with different data. The URI is built the same way
 * each time for the same intent.
 */
package app.intents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

public final class IntentDataHelper {

    /**
     * Returns the same intent object it was given, changed in place.
     */
    public static Intent fillDataUri(Context context, Intent intent, String scheme) {

        // Only an explicit intent is filled: a made-up data URI would stop handlers from matching an
        // implicit one.
        if (intent.getComponent() == null) return intent;

        Uri data = intent.getData();

        // A data URI the intent already has is kept, and only its query is rewritten below.
        if (data == null) {
            final Uri.Builder uriBuilder = new Uri.Builder()
                    .authority(context.getPackageName());
            if (!TextUtils.isEmpty(scheme)) {
                uriBuilder.scheme(scheme);
            }
            final ComponentName componentName = intent.getComponent();
            // The component is never null here because of the early return above.
            if (componentName != null) {
                final String className = componentName.getClassName();
                if (!TextUtils.isEmpty(className)) {
                    uriBuilder.appendPath(className);
                }
            }
            final Set<String> categories = intent.getCategories();
            if (categories != null) {
                final String[] cats = categories.toArray(new String[categories.size()]);
                Arrays.sort(cats);
                for(String cat : cats) {
                    if (!TextUtils.isEmpty(cat)) {
                        uriBuilder.appendPath(cat);
                    }
                }
            }
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                uriBuilder.appendPath(action);
            }
            data = uriBuilder.build();
        }

        final Bundle extras = intent.getExtras();

        if (extras != null && !extras.isEmpty()) {
            final String[] keys = extras.keySet().toArray(new String[extras.size()]);
            // Keys are sorted so the query order is stable.
            Arrays.sort(keys);
            // Parameters named by an extra are replaced, so filling the same intent again adds none.
            final Uri.Builder uriBuilder = data.buildUpon().clearQuery();
            // Query names can be read only from a hierarchical URI. Parameters that no extra names
            // are carried over in their original order.
            if (data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    if (!extras.containsKey(name)) {
                        for (String value : data.getQueryParameters(name)) uriBuilder.appendQueryParameter(name, value);
                    }
                }
            }
            for (String key : keys) {
                // String.valueOf writes a null extra as "null". For example, extras {b=2, a=1} add
                // ?a=1&b=2.
                uriBuilder.appendQueryParameter(key, String.valueOf(extras.get(key)));
            }
            data = uriBuilder.build();
        }

        // setData alone would clear the type.
        intent.setDataAndType(data, intent.getType());
        return intent;
    }


}
