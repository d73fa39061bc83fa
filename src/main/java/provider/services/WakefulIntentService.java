/*
 * IntentService base that keeps the CPU awake while the service exists: onCreate takes a partial
 * wake lock and onDestroy releases it, so subclass work in onHandleIntent runs under it. The lock
 * is taken only if manifest meta-data allows it and WAKE_LOCK is granted.
 */
package provider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import app.provider.DebugFlags;

public abstract class WakefulIntentService extends IntentService {
    private final static String CLASS_NAME = WakefulIntentService.class.getName();

    private PowerManager.WakeLock wakeLock;

    public WakefulIntentService(final String name) {
        super(name);
    }

    /**
     * @return whether you want a wake lock. Default: true
     */
    protected boolean isWakeLockEnabled() {
        // Reads boolean meta-data "shouldUseWakeLock" from this service's manifest entry; absent
        // meta-data, an absent key or a failed lookup all mean true.
        try {
            final ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);

            if (serviceInfo.metaData != null) {
                return serviceInfo.metaData.getBoolean("shouldUseWakeLock", true);
            }
        } catch (final PackageManager.NameNotFoundException exception) {
            Log.e("D::SP::0.1.6", exception.getMessage(), exception);
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (DebugFlags.debug) Log.d("D::SP::0.1.6", CLASS_NAME + "#onCreate()");

        if (isWakeLockEnabled()) {
            // Without the WAKE_LOCK permission, wakeLock stays null and the service runs without a
            // lock.
            if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (DebugFlags.debug) Log.d("D::SP::0.1.6", CLASS_NAME + "#onDestroy()");

        try {
            // isHeld avoids releasing a lock no longer held; any failure is only logged, so
            // super.onDestroy still runs.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (final Throwable t) {
            Log.e("D::SP::0.1.6", t.getMessage(), t);
        }

        super.onDestroy();
    }
}
