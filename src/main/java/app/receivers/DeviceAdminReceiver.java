package app.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    /**
     * Builds the component that identifies this receiver to the device policy manager;
     * isAdminActive checks that same component.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, DeviceAdminReceiver.class);
    }

    public static boolean isAdminActive(Context context) {
        return ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(getComponentName(context));
    }

    /**
     * Get if this app is profile owner (work profile)?
     *
     * @param context the context
     * @return {@code true} if this app is profile owner (work profile), {@code false} otherwise.
     */
    public static boolean isProfileOwner(Context context) {
        // Checks by the hard-coded package name, not by this receiver's component.
        return ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isProfileOwnerApp("com.example.chargepluswifi");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.d("C+W#40/2.3.12", "09797e38-dc34066a-e6564d72-27c1f333.DeviceAdminReceiver::onEnabled() -> " + intent);
    }

}
