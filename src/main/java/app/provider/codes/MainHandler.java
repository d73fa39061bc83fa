package app.provider.codes;

import android.os.Handler;
import android.os.Looper;

/**
 * Creates handlers bound to the main {@link android.os.Looper}
 */
public final class MainHandler {
    public static Handler newMainHandler() {
        // Messages posted here run on the UI thread, whatever thread posts them.
        return (new Handler(Looper.getMainLooper()));
    }
}
