/*
 * Tests the about page under Robolectric. start builds an ActivityWithFragments intent with the
 * app theme and, if given, an AboutFragment in the fragment container, then runs the activity to
 * resumed and drains the main looper. The tests count list rows with the default and a changed
 * network country, click a row and read the recorded view intent, and check the privacy policy
 * fragment's arguments and the dialog it shows.
 */
package about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ActivityWithFragments;
import app.intents.ActivityIntentBuilder;
import d.fad7.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static ActivityWithFragments start(Class<AboutFragment> page) {
        ArrayList<ActivityWithFragments.FragmentInfo> fragments = new ArrayList<>();
        // A null page starts the host with no fragment, for tests that only need an activity.
        if (page != null) fragments.add(new ActivityWithFragments.FragmentInfo<>(page, R.id.fad7_f5f48ccd__fragment));
        Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                                                                (Class<ActivityWithFragments>) null).getIntent()
                .putExtra(ActivityIntentBuilder.EXTRA_THEME, haibison.chargepluswifi.R.style.AppTheme)
                .putParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST, fragments);
        ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        // Draining the looper finishes fragment transactions and posted work, so the list is ready
        // to read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(ActivityWithFragments activity) {
        return ((AboutFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment)).getRecyclerView();
    }

    @Test
    public void listsOtherAppsAndOpensTheirStorePage() {
        RecyclerView list = list(start(AboutFragment.class));
        assertEquals(4, list.getAdapter().getItemCount());

        // A view holder exists only for a laid-out row; setup already ran layout.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent here instead of launching anything.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.apksigner", intent.getDataString());
    }

    @Test
    public void leavesOutStudioAppsInUruguay() {
        Context context = RuntimeEnvironment.getApplication();
        // The country is set before the activity starts, so the list is built with it; the
        // expected count drops from four to three.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("uy");
        assertEquals(3, list(start(AboutFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void privacyPolicyDialogCarriesTheFilledPolicy() {
        ActivityWithFragments activity = start(null);
        WebViewFragment dialog = PrivacyPolicy.BISON.createFragment(activity);
        String policy = dialog.getArguments().getCharSequence("WebViewFragment.TARGET").toString();
        assertTrue(policy.contains("mailto:contact@developer.example"));
        // (?s) lets .* span newlines; the pattern needs a color followed by six lowercase hex
        // digits.
        assertTrue(policy.matches("(?s).*color: #[0-9a-f]{6}.*"));
        assertFalse(policy.contains("[["));

        // Set before show, because the buttons are read from the arguments when the dialog is
        // created.
        dialog.setPositiveButton(android.R.string.ok);
        dialog.show(activity.getSupportFragmentManager());
        // show commits its transaction asynchronously; idling runs it, so getDialog is non-null
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(dialog.getDialog().findViewById(R.id.fad7_f5f48ccd__web));
        assertEquals(activity.getString(android.R.string.ok),
                     ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
