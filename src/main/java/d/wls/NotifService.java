/*
 * Posts or cancels notifications in response to start intents. onStartCommand turns a NOTIFY
 * intent into a NotifyTask and a CANCEL or CANCEL_ALL intent into a CancelTask, then hands the
 * task to runTask. Each task reads the notification, tag and ID extras from the same intent and
 * calls NotificationManager. After a successful call it invokes IntentTask.stopService on that
 * intent. Any other action, or a null intent, is left to BaseService.
 */
package d.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class NotifService extends BaseService{

  private static final String LOG_TAG = "wls::c87d1ef1::0.9.0";

  private static final String
    CLASS_NAME = NotifService.class.getName();

  public static final String
    ACTION_NOTIFY = CLASS_NAME+".NOTIFY",
    ACTION_CANCEL = CLASS_NAME+".CANCEL",
    ACTION_CANCEL_ALL = CLASS_NAME+".CANCEL_ALL",
    EXTRA_NOTIFICATION = CLASS_NAME+".NOTIFICATION",
    EXTRA_TAG =  CLASS_NAME+".TAG";

  /**
   * Private, unlike the other keys, so no other class here can set the ID and both tasks fall back
   * to ID 0.
   */
  private static final String
    EXTRA_ID = CLASS_NAME+".ID";

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId){
    // A restarted service can receive a null intent, and that case is left to BaseService.
    if(intent==null) return super.onStartCommand(intent, flags, startId);
    final String action = intent.getAction();
    if(ACTION_NOTIFY.equals(action)){
      runTask(new NotifyTask(intent, flags, startId));
      // Not sticky, so a killed process is not restarted just to replay these one-off requests.
      return START_NOT_STICKY;
    }
    if(ACTION_CANCEL.equals(action)||ACTION_CANCEL_ALL.equals(action)){
      runTask(new CancelTask(intent, flags, startId));
      return START_NOT_STICKY;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private class NotifyTask extends IntentTask{

    public NotifyTask(final Intent intent, final int flags, final int startId){
      super(intent, flags, startId);
    }

    @Override public void run(){
      try{
        final Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        final String tag = getIntent().getStringExtra(EXTRA_TAG);
        final int id = getIntent().getIntExtra(EXTRA_ID, 0);
        final NotificationManager nm = (NotificationManager)NotifService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty or missing tag uses the ID-only overload, so with no ID extra this posts under
        // ID 0 with no tag.
        if(TextUtils.isEmpty(tag)) nm.notify(id, notification);
          else nm.notify(tag, id, notification);
        // stopService runs only after a successful notify, because a thrown exception skips it.
        stopService();
      }catch(final Throwable e){
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }
  }

  private class CancelTask extends IntentTask{

    private final String
      logTag = CancelTask.class.getName();

    public CancelTask(final Intent intent, final int flags, final int startId){
      super(intent, flags, startId);
    }

    @Override public void run(){
      try{
        final NotificationManager nm = (NotificationManager)
          NotifService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        final String action = getIntent().getAction();
        if(ACTION_CANCEL.equals(action)){
          final String tag = getIntent().getStringExtra(EXTRA_TAG);
          final int id = getIntent().getIntExtra(EXTRA_ID, 0);
          // Cancelling uses the same tag-or-ID rule as posting, so it matches a notification
          // posted with the same extras.
          if(TextUtils.isEmpty(tag)) nm.cancel(id);
            else nm.cancel(tag, id);
        }else
          if(ACTION_CANCEL_ALL.equals(action)) nm.cancelAll();
            else{
              Log.e(LOG_TAG, logTag+"#run() >> unknown action: "+action);
              // Returning here skips stopService for an action this task does not handle.
              return;
            }
        stopService();
      }catch(final Throwable e){
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }

  }

}
