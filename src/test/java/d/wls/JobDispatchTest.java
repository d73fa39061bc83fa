/*
 * Robolectric tests of the broadcast and job path: CommandReceiver either takes a wake lock and
 * schedules a job for JobDispatcherService, or starts a foreground service, depending on the
 * action it receives. JobDispatcherService then pulls queued work items one at a time and sends
 * the PendingIntent each one carries. The params helper plays the scheduler's part by backing a
 * JobParameters with a dynamic proxy of IJobCallback, so the service's dequeue and complete calls
 * reach a local deque and list. Tests idle the main looper after each broadcast, because receivers
 * run there.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.PowerManager;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class JobDispatchTest {

    /**
     * Prefix of every action and extra name the receiver reads; the string is used exactly as it
     * stands.
     */
    private static final String RECEIVER = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Request code 0 is shared, but PendingIntents whose intents differ in action are still
     * distinct, so "one", "two" and "cmd" do not overwrite each other.
     */
    private PendingIntent broadcast(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void commandReceiverTakesWakeLockAndDispatchesCommand() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WAKE_LOCK);
        // The command travels twice: as a query parameter in the data Uri, whose value "alarm"
        // becomes the wake lock tag, and as an extra holding the PendingIntent to dispatch.
        Intent intent = new Intent(app, CommandReceiver.class).setAction(RECEIVER + ".RUN_COMMAND")
                .setData(Uri.parse("cmd://x?" + Uri.encode(RECEIVER + ".COMMAND") + "=alarm"))
                .putExtra(RECEIVER + ".COMMAND", broadcast("cmd"))
                .putExtra(RECEIVER + ".WAKEUP_TIME", 5000L);
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The receiver has returned by now, yet the lock is still held, and exactly one job is
        // pending for JobDispatcherService.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("alarm", shadowOf(lock).getTag());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(JobDispatcherService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void commandReceiverStartsForegroundService() {
        Intent service = new Intent(app, FgService.class);
        app.sendBroadcast(new Intent(app, CommandReceiver.class).setAction(RECEIVER + ".RUN_FOREGROUND_SERVICE")
                .putExtra(RECEIVER + ".SERVICE", service));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FgService.class.getName(), started.getComponent().getClassName());
    }

    /** The scheduler's side of a job: hands out the queued work and records what was completed. */
    private static JobParameters params(int jobId, ArrayDeque<JobWorkItem> work, List<Object> completed) {
        // Only dequeueWork and completeWork are answered; any other method gets null, which a
        // proxy may return only for void or object results. completeWork's second argument is the
        // one recorded.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "dequeueWork": return work.poll();
                        case "completeWork":
                            completed.add(args[1]);
                            return true;
                        default: return null;
                    }
                });
        Binder binder = new Binder();
        binder.attachInterface(callback, IJobCallback.class.getName());
        // Only the binder and the job id matter here; every other constructor argument is null,
        // zero or false.
        return new JobParameters(binder, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void jobDispatcherSendsWorkInTurnAndRefusesForeignJob() throws Exception {
        JobInfo info = JobDispatcherService.newJobBuilder(app).build();
        ArrayDeque<JobWorkItem> work = new ArrayDeque<>();
        for (String action : new String[]{"one", "two"}) {
            work.add(new JobWorkItem(new Intent(JobDispatcherService.ACTION_DISPATCH_JOB)
                    .putExtra(JobDispatcherService.EXTRA_PENDING_INTENT, broadcast(action))));
        }
        // This item has a different action and is not a dispatch request, yet the test still
        // expects it to be completed, which makes three in all.
        work.add(new JobWorkItem(new Intent("other")));
        List<Object> completed = new ArrayList<>();
        JobDispatcherService service = Robolectric.buildService(JobDispatcherService.class).create().get();

        // A job id one off from the builder's makes the service refuse the job by returning false,
        // and the queue is left untouched at three items.
        assertFalse(service.onStartJob(params(info.getId() + 1, work, completed)));
        assertEquals(3, work.size());

        assertTrue(service.onStartJob(params(info.getId(), work, completed)));
        // Dispatch runs off the main thread, so the test polls until all three items, including
        // "other", are completed.
        WlsServicesTest.await(() -> completed.size() == 3);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("one", sent.get(0).getAction());
        assertEquals("two", sent.get(1).getAction());
    }
}
