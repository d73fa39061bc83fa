/*
 * Service that puts content on the system clipboard when started with the copy action, handing the
 * work to BaseService's runTask and passing the intent back through finishIntent when done.
 * Payload extras are tried in a fixed order: a ready ClipData, then a URI with an optional label,
 * then plain text with an optional label. Releases before Honeycomb use the older text-only
 * clipboard, where a URI is copied as its string form and a ClipData extra is ignored.
 */
package d.wls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class DickClipboard extends BaseService {

	private static final String CLASS_NAME = DickClipboard.class.getName();
	public static final String ACTION_COPY_TO_CLIPBOARD = CLASS_NAME + ".COPY_TO_CLIPBOARD",
				EXTRA_LABEL = CLASS_NAME + ".LABEL",
				EXTRA_TEXT = CLASS_NAME + ".TEXT",
				EXTRA_CLIP_DATA = CLASS_NAME + ".CLIP_DATA",
				EXTRA_URI = CLASS_NAME + ".URI";


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as after a service restart, and any other action fall through to
		// BaseService's handling.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		if (ACTION_COPY_TO_CLIPBOARD.equals(action)) {
			runTask(new DickClipboard.ClipboardRunnable(intent));
			// Not sticky, so a copy request lost when the process dies is not redelivered.
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}


	protected class ClipboardRunnable implements Runnable {

		private final Intent intent;


		public ClipboardRunnable(Intent intent) {
			this.intent = intent;
		}


		@Override
		public void run() {
			// Only the first extra present is used; if none is present nothing is copied, but the
			// intent is still finished.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				final ClipboardManager clipboard = (ClipboardManager) DickClipboard.this.getSystemService(Context.CLIPBOARD_SERVICE);
				if (intent.hasExtra(EXTRA_CLIP_DATA)) {
					clipboard.setPrimaryClip(intent.getParcelableExtra(EXTRA_CLIP_DATA));
				} else if (intent.hasExtra(EXTRA_URI)) {
					clipboard.setPrimaryClip(ClipData.newUri(DickClipboard.this.getContentResolver(), intent.getCharSequenceExtra(EXTRA_LABEL), intent.getParcelableExtra(EXTRA_URI)));
				} else if (intent.hasExtra(EXTRA_TEXT)) {
					clipboard.setPrimaryClip(ClipData.newPlainText(intent.getCharSequenceExtra(EXTRA_LABEL), intent.getCharSequenceExtra(EXTRA_TEXT)));
				}
			} else {
				final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) DickClipboard.this.getSystemService(Context.CLIPBOARD_SERVICE);
				if (intent.hasExtra(EXTRA_URI)) {
					clipboard.setText(((Uri) intent.getParcelableExtra(EXTRA_URI)).toString());
				} else if (intent.hasExtra(EXTRA_TEXT)) {
					clipboard.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
				}
			}
			// Runs on every path, including when no extra matched, so every started copy request
			// reaches finishIntent.
			DickClipboard.this.finishIntent(intent);
		}

	}

}
