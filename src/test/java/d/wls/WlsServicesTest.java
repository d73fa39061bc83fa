/*
 * Robolectric tests of the small d.wls helper services that show toasts, post and cancel
 * notifications, fill the clipboard, execute intents and run foreground jobs. Each test starts a
 * service with an intent built from that service's own action and extra constants. Often withReply
 * attaches a PendingIntent, and the service sends it once it has finished. Most services finish
 * their work on threads of their own, so results are waited for with await, which alternates
 * between sleeping and idling the main looper. broadcastSent then reports whether a given reply
 * broadcast has gone out.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import app.intents.IntentBuilder;
import haibison.chargepluswifi.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WlsServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds: tasks run on the services' own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assert fails. Idling
        // after each sleep runs whatever the services' threads posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Service> T start(Class<T> cls, Intent intent, int startId) {
        // Creates the service and then delivers one start with flags 0 and the given start id, the
        // id that the stopSelf checks later compare against.
        return Robolectric.buildService(cls, intent).create().startCommand(0, startId).get();
    }

    private Intent withReply(Intent intent, String replyAction) {
        ArrayList<PendingIntent> list = new ArrayList<>();
        // A one-item list under IntentBuilder.EXTRA_POST_PENDING_INTENTS; the reply's action is
        // what the test waits for as its sign that the service is done.
        list.add(PendingIntent.getBroadcast(app, 0, new Intent(replyAction), PendingIntent.FLAG_IMMUTABLE));
        return intent.putParcelableArrayListExtra(IntentBuilder.EXTRA_POST_PENDING_INTENTS, list);
    }

    private boolean broadcastSent(String action) {
        // A copy: the services' threads add to the list while it is read.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void toastsServiceShowsTextOrStringIdShortOrLong() {
        // showToast only records a started service; the test takes that intent and runs the
        // service itself, because Robolectric does not run started services on its own.
        ToastsService.showToast(app, "hello");
        Intent started = shadowOf(app).getNextStartedService();
        ToastsService service = start(ToastsService.class, started, 1);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Plain text gives a long toast, while the string resource id below gives a short one.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The service stops itself after showing the toast.
        assertTrue(shadowOf(service).isStoppedBySelf());

        start(ToastsService.class, new Intent(ToastsService.ACTION_SHOW_TOAST)
                .putExtra(ToastsService.EXTRA_MESSAGE, R.string.app_name), 2);
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void notifServiceNotifiesCancelsAndSendsPendingIntents() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.star_on).build();
        // Tag "t" is posted with notification id 0, so the tag and the id together name the entry.
        start(NotifService.class, withReply(new Intent(NotifService.ACTION_NOTIFY)
                .putExtra(NotifService.EXTRA_NOTIFICATION, n).putExtra(NotifService.EXTRA_TAG, "t"), "posted"), 1);
        await(() -> broadcastSent("posted"));
        assertTrue(shadowOf(nm).getNotification("t", 0) != null);

        // The same notification without a tag becomes a second entry, so the manager holds two.
        // Start id 1 can be reused because each start builds a new service instance.
        NotifService service = start(NotifService.class,
                new Intent(NotifService.ACTION_NOTIFY).putExtra(NotifService.EXTRA_NOTIFICATION, n), 1);
        await(() -> shadowOf(nm).size() == 2 && shadowOf(service).isStoppedBySelf());

        // Cancelling by tag removes only the tagged entry, which leaves the untagged one with id
        // 0.
        start(NotifService.class, new Intent(NotifService.ACTION_CANCEL).putExtra(NotifService.EXTRA_TAG, "t"), 1);
        await(() -> shadowOf(nm).size() == 1 && shadowOf(nm).getNotification(0) != null);
        start(NotifService.class, withReply(new Intent(NotifService.ACTION_CANCEL_ALL), "cleared"), 1);
        await(() -> broadcastSent("cleared"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notifServiceUnknownActionStopsWithoutSendingPendingIntents() throws Exception {
        // For an unknown action the service stops with exactly the start id it got, 3. The sleep
        // and idle below give a late reply time to appear before the test asserts that none was
        // sent.
        NotifService service = start(NotifService.class, withReply(new Intent("unknown"), "sent"), 3);
        assertEquals(3, shadowOf(service).getStopSelfId());
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcastSent("sent"));
    }

    @Test
    public void dickClipboardCopiesTextUriAndClipData() throws Exception {
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        // Three ways to fill the clipboard follow, each replacing the previous primary clip: text
        // with a label, a Uri, and ready-made ClipData.
        start(DickClipboard.class, withReply(new Intent(DickClipboard.ACTION_COPY_TO_CLIPBOARD)
                .putExtra(DickClipboard.EXTRA_LABEL, "l").putExtra(DickClipboard.EXTRA_TEXT, "some text"), "copied"), 1);
        await(() -> broadcastSent("copied"));
        assertEquals("some text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("l", cm.getPrimaryClip().getDescription().getLabel().toString());

        Uri uri = Uri.parse("https://example.com/x");
        start(DickClipboard.class, new Intent(DickClipboard.ACTION_COPY_TO_CLIPBOARD)
                .putExtra(DickClipboard.EXTRA_URI, uri), 1);
        // This copy has no reply attached, so the test polls the clipboard itself.
        await(() -> uri.equals(cm.getPrimaryClip().getItemAt(0).getUri()));

        start(DickClipboard.class, new Intent(DickClipboard.ACTION_COPY_TO_CLIPBOARD)
                .putExtra(DickClipboard.EXTRA_CLIP_DATA, ClipData.newPlainText("c", "clip")), 1);
        await(() -> "clip".equals(String.valueOf(cm.getPrimaryClip().getItemAt(0).getText())));
    }

    private Intent execute(Intent target, IntentExecutorService.IntentType type) {
        // The target intent and its IntentType travel together as extras of one execute request.
        return new Intent(IntentExecutorService.ACTION_EXECUTE_INTENT)
                .putExtra(IntentExecutorService.EXTRA_TARGET_INTENT, target)
                .putExtra(IntentExecutorService.EXTRA_INTENT_TYPE, type);
    }

    @Test
    public void intentExecutorStartsActivityBroadcastAndService() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        start(IntentExecutorService.class, withReply(execute(view, IntentExecutorService.IntentType.ACTIVITY), "done"), 1);
        await(() -> broadcastSent("done"));
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, activity.getAction());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and the
        // executor adds it.
        assertTrue((activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        start(IntentExecutorService.class, execute(new Intent("ping"), IntentExecutorService.IntentType.BROADCAST), 1);
        await(() -> broadcastSent("ping"));

        Intent toasts = new Intent(app, ToastsService.class);
        start(IntentExecutorService.class, execute(toasts, IntentExecutorService.IntentType.SERVICE), 1);
        // peek rather than getNext, so that a failed check leaves the queue intact for the next
        // poll.
        await(() -> {
            Intent s = shadowOf(app).peekNextStartedService();
            return s != null && ToastsService.class.getName().equals(s.getComponent().getClassName());
        });
    }

    /**
     * The class object, not an instance, goes into the start intent, so the class must be public
     * and static.
     */
    public static class Job implements FgService.JobRunner {
        static final CountDownLatch first = new CountDownLatch(1);
        @Override public void run(FgService serviceContext, Intent data) {
            try {
                // Only the "first" job blocks, waiting up to five seconds for the test to count
                // down the static latch.
                if ("first".equals(data.getAction())) first.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Intent fgJob(String dataAction) {
        // Prefix of FgService's action and extra names, used exactly as it stands.
        String conf = "cbeb7165-6524efb5-89d59c8c-6de67689.FgService";
        return new Intent(conf + ".start_job").putExtra(conf + ".job_class", Job.class)
                .putExtra(conf + ".data", new Intent(dataAction));
    }

    @Test
    public void fgServiceRunsJobRunnerAndStopsStartIdsInOrder() throws Exception {
        FgService service = Robolectric.buildService(FgService.class, fgJob("first")).create()
                .startCommand(0, 1).get();
        // The second start goes straight to the same instance, with start id 2, while job one is
        // still blocked.
        service.onStartCommand(fgJob("second"), 0, 2);
        Thread.sleep(200);
        // The second job is done, but start id 1 is still running: nothing is stopped yet.
        assertEquals(0, shadowOf(service).getStopSelfResultId());
        Job.first.countDown();
        // Once the first job is released, the service stops with the highest start id, 2, which
        // covers both starts.
        await(() -> shadowOf(service).getStopSelfResultId() == 2);
    }
}
