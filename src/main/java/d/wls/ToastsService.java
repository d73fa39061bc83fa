/*
 * Shows toasts, either directly through the static helpers or through a started service that reads
 * a SHOW_TOAST intent. handleIntent takes the message extra as text or as a string resource ID,
 * maps the duration extra to short or long, shows the toast, and then stops the service. Every
 * path shares one static lastToast, so each new toast cancels the one before it.
 */
package d.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class ToastsService extends Service{

  private static final String
    CLASS_NAME = ToastsService.class.getName();

  public static final String
    EXTRA_MESSAGE = CLASS_NAME+".MESSAGE",
    EXTRA_DURATION = CLASS_NAME+".DURATION",
    ACTION_SHOW_TOAST = CLASS_NAME+".SHOW_TOAST";

  @Override
  public void onStart(final Intent intent, final int startId){
    // Both the old and new start callbacks route to the same handler.
    handleIntent(intent);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId){
    handleIntent(intent);
    return START_NOT_STICKY;
  }

  protected void handleIntent(final Intent intent){
    if(intent==null){
      stopSelf();
      return;
    }
    if(ACTION_SHOW_TOAST.equals(intent.getAction())){
      CharSequence message = null;
      if(intent.hasExtra(EXTRA_MESSAGE)){
        // the message extra may hold a string resource id instead of text
        final Object extra = intent.getExtras().get(EXTRA_MESSAGE);
        // An extra that is neither an Integer nor a CharSequence makes this cast throw
        // ClassCastException.
        message = extra instanceof Integer? getString((Integer)extra) : (CharSequence)extra;
      }
      // LENGTH_SHORT or a missing extra gives a short toast, and any other value gives a long one.
      final boolean shortToast = intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT)==Toast.LENGTH_SHORT;
      showToastWithDuration(this, message, shortToast);
    }
    // stopSelf with no start ID stops the service even when other start requests are still
    // pending.
    stopSelf();
  }

  @Override
  public IBinder onBind(final Intent intent){
    return null;
  }

  /**
   * Builds the start intent for this service with the SHOW_TOAST action and logging turned on.
   */
  public static class ToastBuilder extends BaseService.IntentBuilder{

    public ToastBuilder(final Context context){
      super(context, ToastsService.class, ACTION_SHOW_TOAST, null);
      setLogging(true);
    }

    public <T extends ToastBuilder> T setMessage(final CharSequence msg){
      // A null message removes any earlier extra, so handleIntent then shows a toast with null
      // text.
      if(msg!=null) getIntent().putExtra(EXTRA_MESSAGE, msg);
        else getIntent().removeExtra(EXTRA_MESSAGE);
      return(T)this;
    }

    public <T extends ToastBuilder> T setDuration(int duration){
      getIntent().putExtra(EXTRA_DURATION, duration);
      return(T)this;
    }

  }

  /**
   * Unlike the other helpers, this one goes through the service with a long duration instead of
   * showing the toast on the calling thread.
   */
  public static void showToast(final Context context, final CharSequence message){
    final ToastBuilder builder = new ToastBuilder(context);
    builder.setMessage(message);
    builder.setDuration(Toast.LENGTH_LONG);
    builder.startPlainService();
  }

  public static void showLongToast(final Context context, final CharSequence message){
    showToastWithDuration(context, message, false);
  }

  public static void showShortToastResource(final Context context, final int resId){
    showToastResource(context, resId, true);
  }

  public static void showLongToastResource(final Context context, final int resId){
    showToastResource(context, resId, false);
  }

  /**
   * Static state is shared by every caller in the process and is not synchronized.
   */
  private static Toast lastToast;

  public static void showToastWithDuration(final Context context, final CharSequence message, final boolean shortToast){
    // Cancelling the previous toast replaces it at once instead of queuing the new one behind it.
    if(lastToast!=null) lastToast.cancel();
    lastToast = Toast.makeText(context, message, shortToast? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    lastToast.show();
  }

  public static void showToastResource(final Context context, final int resId, final boolean shortToast){
    // getText keeps any styling in the resource string, where getString would drop it.
    ToastsService.showToastWithDuration(context, context.getText(resId), shortToast);
  }

}
