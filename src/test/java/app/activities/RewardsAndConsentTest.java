/*
 * Drives MainActivity under Robolectric through the rewarded ad, expiry reminder, ad consent and
 * privacy policy flows. Each test seeds AppSettings, a given rewarded ad or the consent SDK before
 * start(). It then reads the result back from AppSettings, the latest toast, the snackbar, the
 * popup list or the latest alert dialog. setUp gives the package a signing certificate before any
 * settings are read or written.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.AdHelper;
import app.prefs.AppSettings;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import d.fad7.fragment.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import haibison.chargepluswifi.R;

/** J9 rewarded ad, J10 expiry reminder, J11 ad consent, J12 privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class RewardsAndConsentTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Before
    public void setUp() {
        // Settings are encrypted with the package's signing certificate: give the host one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    private static ActivityController<MainActivity> start() {
        // setup takes the activity through create, start and resume; idling then runs work it
        // posted, such as the consent check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when the snackbar is absent or hidden, so tests can assert that the reminder is
        // gone.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first match, which may be the root view itself.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void rewardedBroadcastWithoutAdShowsNotAvailableToast() {
        MainActivity activity = start().get();
        // No ad was given, so the broadcast can only show the toast and leave the expiration at 0.
        MainActivity.sendRewardedBroadcast(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg__video_ad_not_available_try_again_later),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSettings.getRewardExpiration(activity));
    }

    @Test
    public void earnedRewardAddsDayFromNowWhenNoneRuns() {
        RewardedAd.give(new RewardedAd(new RewardItem() { }));
        MainActivity activity = start().get();
        // Taken before the broadcast, so the new expiry must lie between before + DAY and now +
        // DAY, allowing for time passing.
        long before = System.currentTimeMillis();
        MainActivity.sendRewardedBroadcast(activity);
        ShadowLooper.idleMainLooper();
        long expiry = AppSettings.getRewardExpiration(activity);
        assertTrue(expiry >= before + DAY && expiry <= System.currentTimeMillis() + DAY);
        // The ad is used up: the next broadcast gives the toast.
        MainActivity.sendRewardedBroadcast(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg__video_ad_not_available_try_again_later),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void earnedRewardStacksOnLaterExpiry() {
        // Five hours ahead is still running, so the reward extends it instead of now: the expected
        // value is old + 86,400,000.
        long old = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5);
        AppSettings.setRewardExpiration(RuntimeEnvironment.getApplication(), old);
        RewardedAd.give(new RewardedAd(new RewardItem() { }));
        MainActivity activity = start().get();
        MainActivity.sendRewardedBroadcast(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(old + DAY, AppSettings.getRewardExpiration(activity));
    }

    @Test
    public void reminderShowsTimeLeftUpdatesAndOffersOptions() {
        // 150 minutes minus the startup time reads just under 2:30, so the shown text begins with
        // 2:2.
        long expiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(150);
        AppSettings.setRewardExpiration(RuntimeEnvironment.getApplication(), expiry);
        RewardedAd.give(new RewardedAd(new RewardItem() { }));
        MainActivity activity = start().get();
        assertTrue(snackbarText(activity), snackbarText(activity).startsWith("Full features expire in 2:2"));

        // Extended by a day while the reminder is shown; the text must change within the 500 ms
        // that the looper is advanced.
        AppSettings.setRewardExpiration(activity, expiry + DAY);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(snackbarText(activity), snackbarText(activity).startsWith("Full features expire in 1 day, 2:2"));

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action opens a popup menu; its items are read through the ListView in the
        // latest popup window.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        android.view.MenuItem add = (android.view.MenuItem) list.getAdapter().getItem(0);
        assertEquals(R.id.action__add_1_day, add.getItemId());
        assertTrue(add.isEnabled());
        assertEquals(R.id.action__buy_once, ((android.view.MenuItem) list.getAdapter().getItem(1)).getItemId());

        // Add 1 day shows the loaded ad; once it is used, the option is disabled.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(expiry + 2 * DAY, AppSettings.getRewardExpiration(activity));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The single given ad is used up, so the same item is now disabled.
        assertFalse(((android.view.MenuItem) list.getAdapter().getItem(0)).isEnabled());
    }

    @Test
    public void expiredRewardResetsAndRestartsMainActivity() {
        // One second in the past, so it has already expired when the activity starts.
        AppSettings.setRewardExpiration(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 1000);
        MainActivity activity = start().get();
        assertEquals(0, AppSettings.getRewardExpiration(activity));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseStopsTheReminder() {
        AppSettings.setRewardExpiration(RuntimeEnvironment.getApplication(), System.currentTimeMillis() + DAY);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertNotNull(snackbarText(activity));
        // After pause the expiry is moved into the past and two seconds pass. The snackbar must be
        // gone, the activity not finishing, and the expiration not reset, so nothing checks expiry
        // while paused.
        controller.pause();
        AppSettings.setRewardExpiration(activity, System.currentTimeMillis() - 1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(snackbarText(activity));
        assertFalse(activity.isFinishing());
        assertTrue(AppSettings.getRewardExpiration(activity) != 0);
    }

    @Test
    public void unknownConsentOpensFormWhoseAnswerIsStoredAndUsedInRequests() {
        MainActivity activity = start().get();
        // The consent status is unknown at start, so the activity opens the consent form as a
        // framework AlertDialog.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(form);
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.ConsentStore.getConsentStatus(activity));
        // The negative button stores non-personalized consent, which must add npa set to "1" to
        // the AdMob extras of every new request.
        assertEquals("1", AdHelper.createAdRequest(activity).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The change-consent item now shows and opens the form again.
        Menu menu = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertTrue(menu.findItem(R.id.action__change_ad_consent).isVisible());
        // Clearing the recorded dialog proves the assert below sees a newly opened form.
        ShadowAlertDialog.reset();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action__change_ad_consent)));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void knownConsentIsStoredAsItComesWithoutForm() {
        // Set in the SDK before start, so the activity stores it without a form and requests carry
        // no AdMob extras.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = start().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.PERSONALIZED, AppSettings.ConsentStore.getConsentStatus(activity));
        assertNull(AdHelper.createAdRequest(activity).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void fullFeaturesAskNoConsent() {
        // With full features the consent step is skipped: no form, the status stays UNKNOWN, and
        // the change-consent item is hidden.
        AppSettings.setFullFeatures(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = start().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.UNKNOWN, AppSettings.ConsentStore.getConsentStatus(activity));
        Menu menu = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertFalse(menu.findItem(R.id.action__change_ad_consent).isVisible());
    }

    @Test
    public void privacyPolicyItemShowsPolicyDialogWithOk() {
        AppSettings.setFullFeatures(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = start().get();
        Menu menu = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action__privacy_policies)));
        // The menu item adds the policy fragment through a transaction, which idling commits so
        // the fragment and its dialog exist.
        ShadowLooper.idleMainLooper();
        WebViewFragment policy = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment) policy = (WebViewFragment) f;
        assertNotNull(policy);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) policy.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        String html = policy.getArguments().getCharSequence("WebViewFragment.TARGET").toString();
        assertTrue(html.contains("contact@developer.example"));
        assertTrue(html.contains("<body style=\"color: #"));
        int accent = activity.getColor(R.color.colorAccent);
        // Masking drops the alpha byte and %06x prints six lowercase hex digits; for example
        // 0xFF12AB34 gives 12ab34.
        assertTrue(html.contains(String.format("<a style=\"color: #%06x\"", accent & 0xFFFFFF)));
    }
}
