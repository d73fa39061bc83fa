/*
 * Robolectric tests of the result codes IabActivity returns for purchase, verify, consume, bad
 * intents and a failing time check. Each test runs a minimal HTTP server on a loopback port, and
 * the server's only answer is a Date header shifted by offset. Its URL is passed to the activity
 * as the time verification server. run() starts the activity, then sleeps and idles the main
 * looper until the activity finishes or ten seconds pass, and returns the result code. Codes other
 * than RESULT_OK and RESULT_CANCELED are compared as plain numbers.
 */
package app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.prefs.InAppProduct;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

    /**
     * Intent actions understood by the activity; run passes one of them as the intent action.
     */
    private static final String PURCHASE = "d:iab:0.5.0:IabActivity.PURCHASE_ITEM";
    private static final String VERIFY = "d:iab:0.5.0:IabActivity.VERIFY_PURCHASE";
    private static final String CONSUME = "d:iab:0.5.0:IabActivity.CONSUME_PURCHASE";

    private Context context;
    private ServerSocket server;
    /** Server time offset, in milliseconds. */
    private volatile long offset;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A plain socket server: HttpServer writes its own Date header.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs on its own thread until tearDown closes the socket. The blocked
        // accept then throws, the catch swallows it, and the loop stops on isClosed.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) ;
                    // The Date is always formatted in GMT with US day and month names, from the
                    // current clock plus offset. With a two-day offset, the server appears two
                    // days ahead.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Content-Length 0 and Connection: close let the client stop reading at once;
                    // try-with-resources closes the socket after the write.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: "
                            + format.format(new Date(System.currentTimeMillis() + offset))
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Starts the activity as MainFragment does, with this test's server, and waits for its result. */
    private int run(String action, Object sku, String timeServer) throws InterruptedException {
        // The SKU is added only when one is given, which is how badIntentsAreRefused tests a
        // missing SKU.
        Intent intent = new Intent(action, null, context, IabActivity.class)
                .putExtra("d:iab:0.5.0:IabActivity.TIME_VERIFICATION_SERVER", timeServer);
        if (sku != null) intent.putExtra("d:iab:0.5.0:IabActivity.SKU", (java.io.Serializable) sku);
        Activity activity = Robolectric.buildActivity(IabActivity.class, intent).setup().get();
        // Sleeping and idling in turn lets posted work and work from other threads complete. The
        // ten-second bound keeps a stuck activity from hanging the test, and the assertion then
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void purchaseEndsCancelledWhenUnpaid() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, run(PURCHASE, InAppProduct.fullFeatures, serverUrl()));
    }

    @Test
    public void registeredPurchaseEndsOkAndIsVerified() throws Exception {
        // Registers a purchase of full_features with the current time first, so the purchase ends
        // with RESULT_OK and a later verify finds it.
        BillingClient.registerPurchase(context, "inapp", "full_features", System.currentTimeMillis());
        assertEquals(Activity.RESULT_OK, run(PURCHASE, InAppProduct.fullFeatures, serverUrl()));
        assertEquals(Activity.RESULT_OK, run(VERIFY, InAppProduct.fullFeatures, serverUrl()));
    }

    @Test
    public void verifyWithoutPurchaseFailsAndConsumeWithNothingIsOk() throws Exception {
        // With nothing bought, verify ends with 3, while consume still ends with RESULT_OK.
        assertEquals(3, run(VERIFY, InAppProduct.fullFeatures, serverUrl()));
        assertEquals(Activity.RESULT_OK, run(CONSUME, InAppProduct.fullFeatures, serverUrl()));
    }

    @Test
    public void badIntentsAreRefused() throws Exception {
        // A null action gives 7, an unknown action gives 6, and a missing SKU gives 8.
        assertEquals(7, run(null, InAppProduct.fullFeatures, serverUrl()));
        assertEquals(6, run("unknown", InAppProduct.fullFeatures, serverUrl()));
        assertEquals(8, run(PURCHASE, null, serverUrl()));
    }

    @Test
    public void serverTimeOffOrUnreachableGives5() throws Exception {
        // Shifts the server clock two days ahead; a server with a wrong clock and an unreachable
        // server both give 5.
        offset = TimeUnit.DAYS.toMillis(2);
        assertEquals(5, run(PURCHASE, InAppProduct.fullFeatures, serverUrl()));
        // The URL is taken before closing, so the second run points at the port that no longer
        // answers.
        String closed = serverUrl();
        server.close();
        assertEquals(5, run(PURCHASE, InAppProduct.fullFeatures, closed));
    }

}
