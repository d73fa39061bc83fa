/*
 * Sends PendingIntents from a JobService. On API 26 and later, dispatch wraps each PendingIntent
 * in a JobWorkItem and enqueues it under one fixed job ID. onStartJob then runs an AsyncTask that
 * drains the job's work queue and sends every PendingIntent it finds. On older platforms, dispatch
 * sends the PendingIntent directly on the calling thread.
 */
package d.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public final class JobDispatcherService extends JobService{

  private static final String LOG_TAG = "wls::c87d1ef1::0.9.0";

  private static final String CLASS_NAME = "c87d1ef1-b67100c9-06155553-6a10e22e.JobDispatcherService";
  public static final String ACTION_DISPATCH_JOB = CLASS_NAME+".DISPATCH_JOB";
  public static final String EXTRA_PENDING_INTENT = CLASS_NAME+".PENDING_INTENT";

  /**
   * Every enqueue uses this single ID, so new work items join the same job's queue rather than
   * creating separate jobs.
   */
  private static final int JOB_ID = 38254664;

  public static JobInfo.Builder newJobBuilder(final Context context){
    return new JobInfo.Builder(
      JOB_ID,
      new ComponentName(context, JobDispatcherService.class));
  }

  private DispatchTask dispatchTask;

  @Override public boolean onStartJob(final JobParameters params){
    // Returning false for an unknown ID tells the scheduler that no work is running for it.
    if(params.getJobId()!=JOB_ID){
      Log.e(LOG_TAG, CLASS_NAME+": Job ID not supported: "+params.getJobId());
      return false;
    }
    // Only the latest task is kept, and onStopJob cancels that one.
    dispatchTask = new DispatchTask(params);
    dispatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // True keeps the job alive while the background task works. The job finishes once dequeueWork
    // returns null.
    return true;
  }

  @Override public boolean onStopJob(final JobParameters jobParameters){
    // Returning true asks the scheduler to reschedule, so items not yet completed are delivered
    // again later.
    dispatchTask.cancel(true);
    return true;
  }

  private final class DispatchTask extends AsyncTask<Void,Void,Void>{

    private final JobParameters params;

    public DispatchTask(final JobParameters params){
      this.params = params;
    }

    @Override protected Void doInBackground(final Void... ignored){
      // The cancelled check lets onStopJob end the loop between items; a send already in progress
      // is not undone.
      while(!isCancelled()){
        final JobWorkItem item = params.dequeueWork();
        // A null item means the queue is empty, which also lets the system finish the job.
        if(item==null) break;
        final Intent intent = item.getIntent();
        final String action = (intent!=null)? intent.getAction() : null;
        if(action!=null) switch(action){
          case ACTION_DISPATCH_JOB:
            final PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            if(pi!=null) try{
              pi.send();
            }catch(final PendingIntent.CanceledException e){
              Log.e(LOG_TAG, CLASS_NAME+": pending intent was cancelled: "+pi);
            }
            break;
        }
        // Each dequeued item is completed, including those with no intent, an unknown action, a
        // missing extra or a cancelled PendingIntent, so none of them is redelivered.
        params.completeWork(item);
      }
      return null;
    }

  }

  // ~ Dispatching

  public static int enqueueDispatch(
    final Context context,
    final PendingIntent pi,
    final JobInfo jobInfo
  ){
    // Before API 26 JobWorkItem does not exist, so nothing is enqueued and 0 is returned.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return 0;
    final JobWorkItem workItem = new JobWorkItem(
      new Intent(ACTION_DISPATCH_JOB).putExtra(EXTRA_PENDING_INTENT, pi));
    final int result = context.getSystemService(JobScheduler.class).enqueue(jobInfo, workItem);
    if(result==JobScheduler.RESULT_FAILURE) Log.e(LOG_TAG, CLASS_NAME+"#enqueueJob() failed for: "+pi);
    return result;
  }

  public static int dispatch(final Context context, final PendingIntent pi){
    // An override deadline of 0 makes the job runnable at once instead of waiting for its
    // constraints.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
      return enqueueDispatch(context, pi, newJobBuilder(context).setOverrideDeadline(0).build());
        else try{
        pi.send();
        // 1 reports a successful direct send, and 0 reports a cancelled PendingIntent.
        return 1;
      }catch(final PendingIntent.CanceledException e){
        Log.e(LOG_TAG, CLASS_NAME+": pending intent was cancelled: "+pi);
        return 0;
    }
  }

}
