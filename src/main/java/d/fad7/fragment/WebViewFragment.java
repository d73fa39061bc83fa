/*
 * Shows a WebView with a progress bar inside a fragment and loads a target passed in the
 * arguments. onCreateView caches the WebView and the bar. onViewCreated installs a chrome client
 * that feeds the bar and a view client that routes link taps. onActivityCreated then loads the
 * target, so the clients are in place before the first load. A tap goes first to a configured list
 * of command URIs, which is passed on as a message. Then come the mailto, tel and web handlers,
 * which start other apps; anything left over loads in the WebView. onResume and onPause are
 * forwarded to the WebView.
 */
package d.fad7.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.intents.EmailIntentBuilder;
import app.provider.codes.ResourceUtils;
import app.provider.codes.ViewFinder;

import app.fragments.DebugConfig;
import app.fragments.DialogBuilder;
import app.fragments.R;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class WebViewFragment extends DialogBuilder {
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Reflective lookups cached on the first pause or resume on old platforms. A failed lookup
	 * leaves them null, so the lookup is tried again next time.
	 */
	private Method onPauseMethod;
	private Method onResumeMethod;

	protected int getLayoutResource() {
		return R.layout.fad7_f5f48ccd__fragment__web_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (requiresInflaterCheck() && !checkInflater(inflater)) {
			return null;
		}
		View view = inflater.inflate(getLayoutResource(), container, false);
		webView = ViewFinder.findView(view, R.id.fad7_f5f48ccd__web);
		progressBar = ViewFinder.findView(view, R.id.fad7_f5f48ccd__progress_bar);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new WebLinkClient());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The background color is applied only when the key is present.
		if (getArguments().containsKey("WebViewFragment.WEB_VIEW_BACKGROUND_COLOR")) {
			webView.setBackgroundColor(getArguments().getInt("WebViewFragment.WEB_VIEW_BACKGROUND_COLOR", Color.TRANSPARENT));
		}
		// Unless told to keep the bar as it is, replaces its drawable with a flat one: a
		// transparent track, transparent secondary progress and an accent-coloured progress layer
		// clipped horizontally from the start edge.
		if (!getArguments().getBoolean("WebViewFragment.KEEP_PROGRESS_BAR_AS_IS", false)) {
			ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
			LayerDrawable progress = new LayerDrawable(
					new Drawable[] { background, new ClipDrawable(new ColorDrawable(Color.TRANSPARENT),
							Gravity.START, ClipDrawable.HORIZONTAL),
							new ClipDrawable(new ColorDrawable(getAccentColor()), Gravity.START,
									ClipDrawable.HORIZONTAL) });
			// These ids let ProgressBar find which layer to clip for progress and which for
			// secondary progress. Indexes 0, 1 and 2 follow the array order above.
			progress.setId(0, android.R.id.background);
			progress.setId(1, android.R.id.secondaryProgress);
			progress.setId(2, android.R.id.progress);
			progressBar.setProgressDrawable(progress);
		}
	}

	// Looks up a public no-argument method; scans all methods by hand on old platforms.
	private static Method findNoArgMethod(Class<?> clazz, String methodName) {
		Method m = null;
		try {
			// A missing method makes getMethod throw; that is caught, logged and turned into null,
			// like a failed manual scan.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				for (Method method : clazz.getMethods()) {
					if (methodName.equals(method.getName()) && method.getParameterTypes().length == 0) {
						m = method;
						break;
					}
				}
			} else {
				m = clazz.getMethod(methodName);
			}
			if (m != null) {
				m.setAccessible(true);
			}
		} catch (Throwable th) {
			Log.e("FAD7::0.20.1", th.getMessage(), th);
			return null;
		}
		return m;
	}

	protected int getAccentColor() {
		// Falls back to transparent when the theme has no colorAccent, which makes the progress
		// layer invisible.
		return ResourceUtils.getThemeColorOr(getContext(), R.attr.colorAccent, Color.TRANSPARENT);
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The WebView reports progress as 0 to 100 and passes it straight to the bar.
			progressBar.setProgress(newProgress);
		}
	}

	public class WebLinkClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (DebugConfig.enabled) {
				Log.d("FAD7::0.20.1", "WebViewClientEx#onPageFinished() >> " + url);
			}
			// The bar is shown when a page starts and hidden when it finishes.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (DebugConfig.enabled) {
				Log.d("FAD7::0.20.1", "WebViewClientEx#onPageFinished() >> " + url);
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A command URI matches only by equality with the parsed URL. A match sends message 99
			// carrying the URI and returns true, so the WebView doesn't load it. Commands are
			// checked before the mailto, tel and web handlers.
			if (getArguments().containsKey("WebViewFragment.COMMAND_URIS")) {
				ArrayList<Uri> commands = getArguments().getParcelableArrayList("WebViewFragment.COMMAND_URIS");
				Uri uri = Uri.parse(url);
				if (commands.contains(uri)) {
					Message message = Message.obtain(null, 99);
					message.getData().putParcelable("WebViewFragment.COMMAND_URI", uri);
					sendMessage(message);
					return true;
				}
			}
			if (handleMailto(url)) {
				return true;
			}
			if (handleTel(url)) {
				return true;
			}
			if (handleWebLink(url)) {
				return true;
			}
			// Returning false lets the WebView load the URL itself, for example any scheme none of
			// the handlers accept.
			return false;
		}

		protected boolean handleWebLink(String url) {
			// (https?|ftp|smb)://.+
			if (!TextUtils.isEmpty(url) && url.matches("(?si)^(https?|ftp|smb)://.+$")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException th) {
					Log.e("FAD7::0.20.1", th.getMessage(), th);
				}
				return true;
			}
			return false;
		}

		/**
		 * The prefix check is case-sensitive. ACTION_DIAL opens the dialer with the number instead
		 * of placing the call.
		 */
		protected boolean handleTel(String url) {
			if (!TextUtils.isEmpty(url) && url.startsWith("tel:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException th) {
					Log.e("FAD7::0.20.1", th.getMessage(), th);
				}
				return true;
			}
			return false;
		}

		protected boolean handleMailto(String url) {
			if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("mailto:") && Uri.parse(url).isOpaque()
					&& url.length() > 7) {
				EmailIntentBuilder builder = new EmailIntentBuilder(getContext());
				builder.addRecipients(new String[] { url.substring(7, url.length()) });
				builder.start();
				return true;
			}
			return false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A Uri is loaded as a URL. Text matching http(s):// is also loaded as a URL,
		// case-sensitively unlike handleWebLink. Other text is treated as HTML: its UTF-8 bytes
		// are Base64-encoded without padding and loaded as data. Any other type, including a
		// missing target, throws.
		Object target = getArguments().get("WebViewFragment.TARGET");
		if (target instanceof Uri) {
			webView.loadUrl(target.toString());
		} else if (target instanceof CharSequence) {
			String data = target.toString();
			if (data.matches("^https?://.+$")) {
				webView.loadUrl(data);
			} else {
				webView.loadData(Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
			}
		} else {
			throw new IllegalArgumentException(
					"Unknown target type: " + (target != null ? target.getClass() : null));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// From Honeycomb on the call is direct. Earlier platforms resolve the method by reflection
		// once and cache it, and failures are only logged, so resuming the fragment still goes on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		} else {
			try {
				if (onResumeMethod == null) {
					onResumeMethod = findNoArgMethod(WebView.class, "onResume");
				}
				if (onResumeMethod != null) {
					onResumeMethod.invoke(webView);
				}
			} catch (Throwable th) {
				Log.e("FAD7::0.20.1", th.getMessage(), th);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		} else {
			try {
				if (onPauseMethod == null) {
					onPauseMethod = findNoArgMethod(WebView.class, "onPause");
				}
				if (onPauseMethod != null) {
					onPauseMethod.invoke(webView);
				}
			} catch (Throwable th) {
				Log.e("FAD7::0.20.1", th.getMessage(), th);
			}
		}
	}
}
