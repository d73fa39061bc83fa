/*
 * Service that relays a wrapped intent as an activity start, a broadcast or a service start,
 * chosen by an IntentType extra. Each request becomes an IntentTask, built on d.wls.IntentTask
 * from the start intent, flags and id, and is passed to BaseService's executeTask. After a
 * successful relay the task calls stopService; if the relay throws, it only logs.
 */
package d.wls;

import android.content.Intent;
import android.util.Log;

public class IntentExecutorService extends BaseService {

	private static final String CLASS_NAME = IntentExecutorService.class.getName();
	public static final String ACTION_EXECUTE_INTENT = CLASS_NAME + ".EXECUTE_INTENT",
						EXTRA_TARGET_INTENT = CLASS_NAME + ".TARGET_INTENT",
						EXTRA_INTENT_TYPE = CLASS_NAME + ".INTENT_TYPE";


	public static enum IntentType {
		ACTIVITY,
		BROADCAST,
		SERVICE;
	}


	private class IntentTask extends d.wls.IntentTask {

		private final Intent targetIntent;
		private final IntentType intentType;


		public IntentTask(Intent intent, int flags, int startId) {
			super(intent, flags, startId);
			targetIntent = intent.getParcelableExtra(IntentExecutorService.EXTRA_TARGET_INTENT);
			intentType = (IntentType) intent.getSerializableExtra(IntentExecutorService.EXTRA_INTENT_TYPE);
		}


		@Override
		public void run() {
			try {
				switch (this.intentType) {
					case ACTIVITY:
						// A service context has no task of its own, so the activity needs NEW_TASK
						// to be started from here.
						IntentExecutorService.this.startActivity(this.targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						break;
					case BROADCAST:
						IntentExecutorService.this.sendBroadcast(this.targetIntent);
						break;
					case SERVICE:
						IntentExecutorService.this.startService(this.targetIntent);
						break;
				}
				// Skipped when the relay throws, because the catch only logs.
				this.stopService();
			} catch(Throwable exc) {
				Log.e("wls::c87d1ef1::0.9.0", exc.getMessage(), exc);
			}
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		if (ACTION_EXECUTE_INTENT.equals(action)) {
			this.executeTask(new IntentExecutorService.IntentTask(intent, flags, startId));
		} else {
			return super.onStartCommand(intent, flags, startId);
		}
		// Not sticky, so a request lost with the process is not redelivered.
		return START_NOT_STICKY;
	}

}
