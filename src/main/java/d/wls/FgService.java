package d.wls;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FgService extends Service {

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


    public interface JobRunner {

        void run(FgService serviceContext, Intent data);

    }


    private final Queue<FgService.JobToken> pendingJobs = new ConcurrentLinkedQueue<>();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("wls::c87d1ef1::0.9.0", conf + "::onCreate()");
    }


    @Override
    public void onDestroy() {
        Log.i("wls::c87d1ef1::0.9.0", conf + "::onDestroy()");
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.i("wls::c87d1ef1::0.9.0", conf + "::onStartCommand() -> " + intent + ", flags=" + flags + ", startId=" + startId);
        final String action = intent == null? null : intent.getAction();
        if (FgService.start_job.equals(action)) {
            final FgService.JobToken newJobToken = new FgService.JobToken(startId);
            this.pendingJobs.add(newJobToken);
            try {
                Notification notification = intent.getParcelableExtra(notification_blob);
                if (notification != null) {
                    startForeground(intent.getIntExtra(notification_id, 0), notification);
                }
                new Thread(() -> {
                    try {
                        ((FgService.JobRunner) ((Class) intent.getSerializableExtra(job_class)).newInstance()).run(FgService.this, (Intent) intent.getParcelableExtra(data));
                    } catch(Throwable e) {
                        Log.e("wls::c87d1ef1::0.9.0", e.getMessage(), e);
                    } finally {
                        finishJob(newJobToken);
                    }
                }).start();
            } catch(Throwable e) {
                Log.e("wls::c87d1ef1::0.9.0", e.getMessage(), e);
                finishJob(newJobToken);
            }
        }
        return START_REDELIVER_INTENT;
    }


    // Stops start ids in order, as long as the oldest pending job has finished
    private synchronized void finishJob(FgService.JobToken finishedJob) {
        finishedJob.finished = true;
        for (FgService.JobToken peekJob; (peekJob = this.pendingJobs.peek()) != null && peekJob.finished;) {
            stopSelfResult(peekJob.startId);
            this.pendingJobs.remove(peekJob);
        }
        if (this.pendingJobs.isEmpty()) Log.i("wls::c87d1ef1::0.9.0", conf + " -> stopped all dicks");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private static final String conf = "cbeb7165-6524efb5-89d59c8c-6de67689.FgService",
            start_job = conf + ".start_job",
            job_class = conf + ".job_class",
            data = conf + ".data",
            notification_id = conf + ".notification_id",
            notification_blob = conf + ".notification";

}
