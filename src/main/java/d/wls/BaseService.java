/*
 * Runs subclass work on two lazily created executors: a cached pool for parallel tasks and a
 * single thread for tasks that must run in order. wrap counts each task when it is queued, and the
 * finished task posts taskEnded to the main looper. The last task to end releases the wake lock
 * and stops the service. When isLongRunning is true, each task takes the service's partial wake
 * lock before running. onDestroy shuts both executors down and releases the lock.
 */
package d.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import app.intents.ServiceIntentBuilder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the library's started services. Subclasses handle their actions in onStartCommand and
 * hand the rest to this class, which stops the service. Tasks run off the main thread; once the
 * last one ends, the wake lock is released and the service stops itself.
 */
public abstract class BaseService extends Service{

  private static final String LOG_TAG = "wls::c87d1ef1::0.9.0";

  /**
   * Builds the start intent of a service: its class, an action and optional data.
   */
  public static class IntentBuilder extends ServiceIntentBuilder{

    public IntentBuilder(final Context context, final Class<? extends Service> serviceClass, final String action, final Uri data){
      super(context, serviceClass, action, data);
    }

  }

  /**
   * Takes a partial wake lock with the given tag that the system releases after timeout ms.
   */
  public static PowerManager.WakeLock acquireWakelock(final Context context, final String tag, final long timeout){
    final PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    wakeLock.acquire(timeout);
    return wakeLock;
  }

  /**
   * taskEnded is posted through this main-looper handler, so counting down and stopping happen on
   * the main thread whichever worker finished.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private ExecutorService executor, serialExecutor;

  private PowerManager.WakeLock wakeLock;

  /**
   * Tasks started and not yet ended. Changed on the main thread only.
   */
  private int runningTasks;

  /**
   * True (the default) makes every task hold the service's wake lock while it runs. A service whose
   * task only waits for events returns false, and its tasks take the lock themselves if they need
   * it, through acquireWakelock().
   */
  protected boolean isLongRunning(){
    return true;
  }

  /**
   * Holds the service's partial wake lock until the last task ends, and returns this service as
   * the Context to work with.
   */
  protected synchronized Context acquireWakelock(){
    if(wakeLock==null){
      wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
      // One release frees it, however many times a task asked for it.
      wakeLock.setReferenceCounted(false);
    }
    if(!wakeLock.isHeld()) wakeLock.acquire();
    return this;
  }

  private synchronized void releaseWakelock(){
    // Does nothing if no task ever took the lock or it is already released.
    if(wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
  }

  public Context getContext(){
    return this;
  }

  /**
   * A null intent (a restart) or an action that no subclass handled: nothing is run, and the
   * service stops unless tasks are still running.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId){
    Log.w(LOG_TAG, getClass().getName()+"#onStartCommand() >> nothing to do for: "+intent);
    // stopSelf(startId) stops the service only if no later start request has arrived since this
    // one.
    if(runningTasks==0) stopSelf(startId);
    // Not sticky: after the process is killed the service is not re-created just to receive a null
    // intent.
    return START_NOT_STICKY;
  }

  /**
   * Runs the task on the service's thread pool, alongside other tasks.
   */
  protected void executeTask(final Runnable task){
    submitTask(task);
  }

  /**
   * Runs the task on the service's thread pool. Cancelling the returned Future with true
   * interrupts the task's thread.
   */
  protected Future<?> submitTask(final Runnable task){
    // The pool is created on first use; executeTask drops the returned Future.
    if(executor==null) executor = Executors.newCachedThreadPool();
    return executor.submit(wrap(task));
  }

  /**
   * Runs the task on the service's single worker thread, after the tasks given before it.
   */
  protected void runTask(final Runnable task){
    // One worker thread runs these tasks one at a time, in the order they were queued.
    if(serialExecutor==null) serialExecutor = Executors.newSingleThreadExecutor();
    serialExecutor.execute(wrap(task));
  }

  /**
   * Ends the handling of an intent that was not run as an IntentTask: sends its pending intents
   * and returns that call's result.
   */
  protected boolean finishIntent(final Intent intent){
    return app.intents.IntentBuilder.sendPendingIntentsQuietly(intent);
  }

  private Runnable wrap(final Runnable task){
    // The count rises when the task is queued, not when it starts, so queued work keeps the
    // service alive. This increment runs on the caller's thread, so the main-thread rule holds
    // only if tasks are queued from the main thread.
    runningTasks++;
    return () -> {
      try{
        if(isLongRunning()) acquireWakelock();
        task.run();
      }finally{
        // In finally, so a task that throws still counts as ended and can still stop the service.
        handler.post(this::taskEnded);
      }
    };
  }

  private void taskEnded(){
    // For example, with two tasks the first end goes from 2 to 1 and returns; the second goes to
    // 0, releases the lock and stops the service regardless of later starts.
    if(--runningTasks>0) return;
    releaseWakelock();
    stopSelf();
  }

  @Override
  public void onDestroy(){
    // shutdown accepts no new tasks but lets queued ones finish.
    if(executor!=null) executor.shutdown();
    if(serialExecutor!=null) serialExecutor.shutdown();
    releaseWakelock();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent){
    return null;
  }

}
