/*
 * Hands out distinct notification ids from one counter in declaration order, so
 * wifiPoweringOffNotificationId is 0 and chargerMonitorNotificationId is 1.
 */
package app.prefs;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    public static final int wifiPoweringOffNotificationId = requestCounter.getAndIncrement();
    public static final int chargerMonitorNotificationId = requestCounter.getAndIncrement();
}
