/*
 * Hosts RecyclerFragment and WebViewFragment inside ActivityWithFragments and checks what they
 * show. host() packs one fragment description into the launch intent, starts the activity, and
 * returns the fragment from its container. The recycler tests use a bare adapter whose item count
 * is set by hand before each change notice. The web tests read what the WebView was given through
 * its shadow and call its client directly.
 */
package d.fad7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ActivityWithFragments;
import app.intents.ActivityIntentBuilder;
import d.fad7.fragment.RecyclerFragment;
import d.fad7.fragment.WebViewFragment;
import haibison.chargepluswifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Fad7FragmentsTest {

    private static Fragment host(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        ArrayList<ActivityWithFragments.FragmentInfo> fragments = new ArrayList<>();
        // The fragment goes into this container id, which is also how host() finds it again.
        // Arguments may be null.
        fragments.add(new ActivityWithFragments.FragmentInfo<>(fragmentClass, R.id.fad7_f5f48ccd__fragment, arguments));
        // The theme extra sets the activity's theme, and the info list tells it which fragments to
        // add on creation.
        Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                                                                (Class<ActivityWithFragments>) null).getIntent()
                .putExtra(ActivityIntentBuilder.EXTRA_THEME, R.style.AppTheme)
                .putParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST, fragments);
        ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        // Null if the activity added no fragment to that container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
    }

    private static final class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The tests set this before each notify call. No view holds data, since onBindViewHolder
         * does nothing.
         */
        int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void recyclerFragmentShowsProgressEmptyMessageAndList() {
        RecyclerFragment fragment = (RecyclerFragment) host(RecyclerFragment.class, null);
        View view = fragment.getView();
        View progress = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        TextView message = view.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        Items items = new Items();

        fragment.setAdapter(items);
        // Before the adapter reports any change, the fragment shows its progress bar.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The text is set before the empty notice so the message view has something to show.
        message.setText("nothing here");
        // Zero items after a change: the progress bar and list hide and the message shows.
        items.notifyDataSetChanged();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, fragment.getRecyclerView().getVisibility());

        // With two items the message hides and the list shows.
        items.count = 2;
        items.notifyDataSetChanged();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.VISIBLE, fragment.getRecyclerView().getVisibility());
    }

    @Test
    public void recyclerFragmentFollowsInsertedAndRemovedItems() {
        RecyclerFragment fragment = (RecyclerFragment) host(RecyclerFragment.class, null);
        View progress = fragment.getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        Items items = new Items();
        fragment.setAdapter(items);

        items.count = 1;
        // An insertion counts as a change, so the progress bar hides.
        items.notifyItemInserted(0);
        assertEquals(View.GONE, progress.getVisibility());
        items.count = 0;
        // Dropping back to zero through a removal brings back the progress bar. This differs from
        // notifyDataSetChanged with zero items above, which showed the message.
        items.notifyItemRemoved(0);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void webViewFragmentLoadsInlineHtmlAsUtf8() {
        Bundle arguments = new Bundle();
        // The fragment reads what to load from the "WebViewFragment.TARGET" argument. Here it is
        // inline HTML with one non-ASCII character.
        arguments.putCharSequence("WebViewFragment.TARGET", "<p>caf\u00e9</p>");
        WebView webView = host(WebViewFragment.class, arguments).getView().findViewById(R.id.fad7_f5f48ccd__web);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        // loadData receives the HTML Base64-encoded with an explicit UTF-8 charset, so decoding it
        // as UTF-8 must give back the same text, é included.
        assertEquals("text/html; charset=utf-8", loaded.mimeType);
        assertEquals("<p>caf\u00e9</p>", new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void webViewFragmentSendsLinksToTheirApps() {
        Bundle arguments = new Bundle();
        arguments.putCharSequence("WebViewFragment.TARGET", "<p>hello</p>");
        WebView webView = host(WebViewFragment.class, arguments).getView().findViewById(R.id.fad7_f5f48ccd__web);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Application app = RuntimeEnvironment.getApplication();

        // A true result means the client handled the URL and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        // The mail intent may arrive wrapped in a chooser, in which case the real intent is its
        // EXTRA_INTENT.
        Intent sent = Intent.ACTION_CHOOSER.equals(mail.getAction())
                ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertArrayEquals(new String[]{"someone@example.org"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        // A tel: link opens the dialler rather than placing a call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        // Web links leave the WebView and are started with the URL as their data.
        assertEquals("https://example.org/a", shadowOf(app).getNextStartedActivity().getDataString());
        // Runs any work the client posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
