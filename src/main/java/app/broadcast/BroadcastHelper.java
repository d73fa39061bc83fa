package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

/**
 * Helper class to send and receive the app's own broadcasts, guarded by an internal permission
 */
public final class BroadcastHelper {
    /**
     * @return Permission name that both senders and receivers of the internal broadcasts must hold
     */
    public static final String getBroadcastPermission(Context context) {
        // The returned name is a permission, not an action. The package name is prefixed, so each
        // application id gets its own permission.
        return (context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST");
    }

    /**
     * Only broadcasts sent by holders of the permission reach the receiver. Sending and receiving
     * must both use getBroadcastPermission.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler handler) {
        return (context.registerReceiver(receiver, filter, BroadcastHelper.getBroadcastPermission(context), handler));
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null handler makes onReceive run on the main thread.
        return (BroadcastHelper.registerReceiver(context, receiver, filter, null));
    }

    public static IntentFilter createFilter(String[] categories, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Categories may be null. Actions must not be null, but an empty varargs list gives a
        // filter with no actions.
        if (categories != null) for (String category : categories) filter.addCategory(category);
        for (String action : actions) filter.addAction(action);
        return (filter);
    }

    public static void sendBroadcast(Context context, Intent intent) {
        try {
            // setPackage limits delivery to this application's own receivers.
            context.sendBroadcast(intent.setPackage(context.getPackageName()), BroadcastHelper.getBroadcastPermission(context));
        } catch (Throwable e) {
            // Failures are only logged, and the caller cannot tell that nothing was sent.
            Log.e("GI3_E97F0800_0.1.1", e.getMessage(), e);
        }
    }

    public static void sendAction(Context context, String action) {
        BroadcastHelper.sendBroadcast(context, new Intent(action));
    }
}
