/*
 * Base for Runnable tasks, with a numeric ID taken from IdCounter at construction and two atomic
 * flags, cancelled and finished, that any thread can read. Cancellation is cooperative: cancel
 * only sets the flag, and run code must check isCancelled.
 */
package d.wls;

import app.provider.codes.IdCounter;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TaskBase implements Runnable{

  public final int
    instanceId = IdCounter.next();

  private final AtomicBoolean
    cancelled = new AtomicBoolean(),
    finished = new AtomicBoolean();

  public void cancel(){
    cancelled.set(true);
  }

  /**
   * This interrupts the thread that calls it, which is the task's thread only when called from
   * inside run.
   */
  public void interruptThread(){
    Thread.currentThread().interrupt();
  }

  public boolean isCancelled(){
    return cancelled.get();
  }

  public final boolean isFinished(){
    return finished.get();
  }

  public boolean isThreadInterrupted(){
    return Thread.currentThread().isInterrupted();
  }

}
