/*
 * Exercises MainFragment inside a fully started MainActivity: the power-off warning switch, the
 * results of the purchase flow, the app switch, and a detach-attach cycle. setUp builds the
 * activity and finds the fragment and the switch. latestDialogMessage reads the message of the
 * last dialog shown. Assertions go through AppSettings, so each test checks what was stored as
 * well as what the views show.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.app.Dialog;
import android.content.pm.Signature;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.activities.MainActivity;
import app.prefs.AppSettings;
import d.wls.JobDispatcherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import haibison.chargepluswifi.R;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private MainActivity activity;
    private MainFragment fragment;
    private CompoundButton warning;

    @Before
    public void setUp() {
        // Encrypted settings are keyed to the signing certificate: give the host one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        // setup() runs create, start, resume and visible. The idle that follows commits any
        // fragment transaction the activity posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Picks MainFragment out of whatever fragments the activity holds; the field stays null if
        // none was added.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment) fragment = (MainFragment) f;
        warning = activity.findViewById(R.id.switch__10_second_notification);
    }

    private String latestDialogMessage() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        // android.R.id.message is the platform's message view inside an alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void warningSwitchStoresTheSettingWithReward() {
        // A reward valid for another minute lets the switch store the setting without full
        // features.
        AppSettings.setRewardExpiration(activity, System.currentTimeMillis() + 60000);
        warning.setChecked(true);
        assertTrue(AppSettings.isPowerOffNotificationShown(activity));
        warning.setChecked(false);
        assertFalse(AppSettings.isPowerOffNotificationShown(activity));
    }

    @Test
    public void warningSwitchWithoutFullFeaturesUnchecksAndSaysNotSupported() {
        // With neither full features nor a reward, the switch turns itself back off, stores
        // nothing, and explains why in a dialog.
        warning.setChecked(true);
        assertFalse(warning.isChecked());
        assertFalse(AppSettings.isPowerOffNotificationShown(activity));
        assertEquals(activity.getString(R.string.html__full_features_not_supported_on_android_29_plus),
                latestDialogMessage());
    }

    @Test
    public void purchaseBroadcastSaysNotSupported() {
        MainFragment.sendPurchaseRequest(activity);
        assertEquals(activity.getString(R.string.html__full_features_not_supported_on_android_29_plus),
                latestDialogMessage());
    }

    @Test
    public void restoredPurchaseGivesFullFeaturesAndTheWarning() {
        // As the asserts below show, result code 2 grants full features, turns on the warning and
        // shows the restored message.
        fragment.onActivityResult(0, 2, null);
        assertTrue(AppSettings.hasFullFeatures(activity));
        assertTrue(warning.isChecked());
        assertTrue(AppSettings.isPowerOffNotificationShown(activity));
        assertEquals(activity.getString(R.string.msg__your_purchase_restored), latestDialogMessage());
    }

    @Test
    public void failedPurchasesGiveToasts() {
        // Result code 5 gives the time-verification toast.
        fragment.onActivityResult(0, 5, null);
        assertEquals(activity.getString(R.string.msg__time_verification_failed__try_again),
                ShadowToast.getTextOfLatestToast());
        fragment.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // A cancelled result gives the contact-developer toast formatted with "0 -> 0". Neither of
        // these results grants full features.
        assertEquals(activity.getString(R.string.fmt__contact_developer_with_error_code, "0 -> 0"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.hasFullFeatures(activity));
    }

    @Test
    public void viewComesBackAfterDetachAndAttach() {
        // commitNow runs each transaction at once, so the fragment's view is destroyed and built
        // again before the click.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Clicking the image in the new view still reaches the fragment, which shows listeners are
        // set on every new view.
        fragment.getView().findViewById(R.id.image__app_switch).performClick();
        assertTrue(AppSettings.isEnabled(activity));
    }

    @Test
    public void switchFlipsSettingImageFlipperAndDispatchesMonitor() {
        final Application app = RuntimeEnvironment.getApplication();
        final ImageView image = activity.findViewById(R.id.image__app_switch);
        final ViewFlipper flipper = activity.findViewById(R.id.flipper__settings);
        final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertFalse(AppSettings.isEnabled(app));
        // With the app off the flipper shows child 1; with it on, child 0.
        assertEquals(1, flipper.getDisplayedChild());

        // The first pass turns the app on and the second turns it off again.
        for (final boolean on : new boolean[]{true, false}) {
            // Cleared on each pass so that get(0) below is the job this click scheduled.
            scheduler.cancelAll();
            image.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(on, AppSettings.isEnabled(app));
            assertEquals(on ? 0 : 1, flipper.getDisplayedChild());
            assertEquals(on ? R.drawable.ic__app_switch__on : R.drawable.ic__app_switch__off,
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            final JobInfo job = scheduler.getAllPendingJobs().get(0);
            // Turning the app on and turning it off both dispatch through JobDispatcherService.
            assertEquals(JobDispatcherService.class.getName(), job.getService().getClassName());
        }
    }
}
