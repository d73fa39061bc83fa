/*
 * Service that runs pluggable jobs on background threads, optionally in the foreground, and stops
 * start ids only in the order they arrived. Each start-job request records a JobToken for its
 * startId in pendingJobs, calls startForeground if a notification is supplied, then creates the
 * JobRunner class named in the intent and runs it on a new thread with the data extra. When a job
 * ends or fails to launch, finishJob marks its token and stops finished tokens from the head of
 * the queue. START_REDELIVER_INTENT asks the system to resend an intent whose start id was not yet
 * stopped if the process dies.
 */
package d.wls;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FgService extends Service {

    /**
     * One start request; equality and hash use only startId, so the queue's remove matches a token
     * by its id.
     */
    private static final class JobToken {

        private boolean finished = false;
        private final int startId;


        @Override
        public boolean equals(Object obj) {
            return (obj instanceof JobToken) && ((JobToken) obj).startId == this.startId;
        }


        @Override
        public int hashCode() {
            return startId;
        }


        private JobToken(int startId) {
            this.startId = startId;
        }

    }


    /**
     * Job classes are created by reflection with newInstance, so they need an accessible
     * no-argument constructor.
     */
    public interface JobRunner {

        void run(FgService serviceContext, Intent data);

    }


    /**
     * Concurrent queue kept in startId arrival order, because worker threads and the main thread
     * both touch it.
     */
    private final Queue<FgService.JobToken> pendingJobs = new ConcurrentLinkedQueue<>();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + "::onCreate()");
    }


    @Override
    public void onDestroy() {
        Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + "::onDestroy()");
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + "::onStartCommand() -> " + intent + ", flags=" + flags + ", startId=" + startId);
        final String action = intent == null? null : intent.getAction();
        // Other actions and a null intent are ignored, but START_REDELIVER_INTENT is still
        // returned.
        if (FgService.ACTION_START_JOB.equals(action)) {
            final FgService.JobToken newJobToken = new FgService.JobToken(startId);
            this.pendingJobs.add(newJobToken);
            try {
                Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
                if (notification != null) {
                    // A missing notification id defaults to 0.
                    startForeground(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), notification);
                }
                new Thread(() -> {
                    try {
                        ((FgService.JobRunner) ((Class) intent.getSerializableExtra(EXTRA_JOB_CLASS)).newInstance()).run(FgService.this, intent.getParcelableExtra(EXTRA_DATA));
                    } catch(Throwable e) {
                        Log.e("wls::c87d1ef1::0.9.0", e.getMessage(), e);
                    } finally {
                        finishJob(newJobToken);
                    }
                }).start();
            } catch(Throwable e) {
                Log.e("wls::c87d1ef1::0.9.0", e.getMessage(), e);
                // Reached if startForeground or the thread start throws, so the token never stays
                // pending and blocks later stops.
                finishJob(newJobToken);
            }
        }
        return START_REDELIVER_INTENT;
    }


    // Stops start ids in order, as long as the oldest pending job has finished
    private synchronized void finishJob(FgService.JobToken finishedJob) {
        finishedJob.finished = true;
        // Example: tokens 1, 2 and 3 are pending and job 2 finishes first; head 1 is unfinished,
        // so nothing stops. When 1 finishes, 1 and 2 are both stopped and removed, leaving 3. The
        // method is synchronized so two finishing threads never drain the head at the same time.
        for (FgService.JobToken peekJob; (peekJob = this.pendingJobs.peek()) != null && peekJob.finished;) {
            stopSelfResult(peekJob.startId);
            this.pendingJobs.remove(peekJob);
        }
        if (this.pendingJobs.isEmpty()) Log.i("wls::c87d1ef1::0.9.0", CLASS_NAME + " -> stopped all dicks");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private static final String CLASS_NAME = "cbeb7165-6524efb5-89d59c8c-6de67689.FgService",
            ACTION_START_JOB = CLASS_NAME + ".start_job",
            EXTRA_JOB_CLASS = CLASS_NAME + ".job_class",
            EXTRA_DATA = CLASS_NAME + ".data",
            EXTRA_NOTIFICATION_ID = CLASS_NAME + ".notification_id",
            EXTRA_NOTIFICATION = CLASS_NAME + ".notification";

}
