/*
 * Base for runnable tasks built from a service start intent. The task stores the intent and start
 * ID for subclasses and can hand the intent to IntentBuilder when the work is done. The flags
 * argument is accepted but not kept.
 */
package d.wls;

import android.content.Intent;
import app.intents.IntentBuilder;

public abstract class IntentTask extends TaskBase{

  private final Intent
    intent;

  private final int
    startId;

  public IntentTask(final Intent intent, final int flags, final int startId){
    this.intent = intent;
    this.startId = startId;
  }

  public final Intent getIntent(){
    return intent;
  }

  public final int getStartId(){
    return startId;
  }

  /**
   * The result is whatever IntentBuilder.sendPendingIntentsQuietly returns for the stored intent.
   */
  protected boolean stopService(){
    return IntentBuilder.sendPendingIntentsQuietly(getIntent());
  }

}
