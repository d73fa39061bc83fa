/*
 * Robolectric tests for ActivityWithFragments. The first test starts it from an IntentBuilder
 * intent carrying a fragment list, a dialog fragment, the toolbar-as-action-bar flag and
 * home-as-up. The permission tests cover the rationale dialog, then either the denial dialog and
 * finishing, or the system permission request. The last test checks that a broadcast receiver
 * delivers only while the activity lives. Host is a subclass that answers both the
 * PermissionController hooks and the intent-filter hooks. Every click or broadcast is followed by
 * idling the main looper, because its effects arrive as posted messages.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.broadcast.BroadcastHelper;
import app.intents.ActivityIntentBuilder;
import d.fad7.fragment.RecyclerFragment;
import haibison.chargepluswifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithFragmentsTest {

    /** Asks for the camera with a rationale and a denial message, and listens to one action. */
    public static class Host extends ActivityWithFragments implements ActivityWithFragments.PermissionController {
        /**
         * Actions in the order they arrived; its size is how the broadcast test counts deliveries.
         */
        final List<String> received = new ArrayList<>();

        @Override
        protected PermissionController getPermissionController() {
            // Returning itself makes the activity drive the permission flow from the methods
            // below.
            return this;
        }

        public String[] getPermissions() {
            return new String[]{Manifest.permission.CAMERA};
        }

        public CharSequence getRationaleMessage() {
            return "needed for photos";
        }

        public boolean shouldFinishOnDenial() {
            // Returning true is why declining the denial dialog leaves the activity finishing.
            return true;
        }

        public void onPermissionsGranted() {
        }

        public CharSequence getDenialMessage() {
            return "cannot work without it";
        }

        @Override
        protected IntentFilter createIntentFilter() {
            // Subscribes only to the one action that the broadcast test sends.
            return BroadcastHelper.createFilter(null, "test.PING");
        }

        @Override
        protected void onIntentReceived(BroadcastReceiver receiver, Intent intent, String action, Uri uri) {
            received.add(action);
        }
    }

    /**
     * Builds the launch intent through IntentBuilder with the toolbar used as action bar, then
     * adds the theme and home-as-up directly as extras. A null class leaves the choice of activity
     * to the builder, and the first test relies on that.
     */
    private static Intent intent(Class<? extends ActivityWithFragments> activityClass) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityWithFragments.IntentBuilder builder =
                new ActivityWithFragments.IntentBuilder(context, activityClass).setUseToolbarAsActionBar(true);
        return builder.getIntent()
                .putExtra(ActivityIntentBuilder.EXTRA_THEME, R.style.AppTheme)
                .putExtra(ActivityWithFragments.EXTRA_SET_HOME_AS_UP, true);
    }

    /**
     * Clicks one button of the dialog, then idles the main looper. The click handler, and any
     * dialog it shows, has then run before the caller looks at the fragments.
     */
    private static void click(DialogBuilder dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithFragmentsDialogToolbarAndHomeAsUp() {
        ArrayList<ActivityWithFragments.FragmentInfo> fragments = new ArrayList<>();
        // The page fragment is placed in the container with this id, which is where the test looks
        // it up below.
        fragments.add(new ActivityWithFragments.FragmentInfo<>(RecyclerFragment.class, R.id.fad7_f5f48ccd__fragment));
        Intent intent = intent(null)
                .putParcelableArrayListExtra(ActivityWithFragments.EXTRA_FRAGMENT_INFO_LIST, fragments)
                .putExtra(ActivityWithFragments.EXTRA_DIALOG_FRAGMENT,
                          new ActivityWithFragments.FragmentInfo<>(DialogBuilder.class, 0, null, "dialog"));
        // Started as a caller would: the manifest must declare the builder's fallback class.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Starting through the application with checkActivities on makes Robolectric reject an
        // intent whose class is not declared. NEW_TASK is required because the start comes from a
        // non-activity context.
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The recorded intent is then used to build the activity, so it runs with exactly what the
        // builder produced.
        ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
        assertTrue(page instanceof RecyclerFragment);
        assertNotNull(page.getView());
        DialogBuilder dialog = (DialogBuilder) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());

        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        // The toolbar must sit directly inside the toolbar container, since it is used as the
        // action bar.
        assertSame(activity.findViewById(R.id.fad7_f5f48ccd__toolbar).getParent(),
                   activity.findViewById(R.id.fad7_f5f48ccd__toolbar_container));
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    private static Host startAskingRationale() {
        // Making the shadow package manager report that a rationale should be shown for CAMERA
        // sends Host straight into the rationale dialog during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        return Robolectric.buildActivity(Host.class, intent(Host.class)).setup().get();
    }

    @Test
    public void rationaleDeclinedShowsDenialThenFinishes() {
        Host activity = startAskingRationale();

        // The rationale dialog is the only fragment at this point, so it is at index 0.
        DialogBuilder rationale = (DialogBuilder) activity.getSupportFragmentManager().getFragments().get(0);
        click(rationale, DialogInterface.BUTTON_NEGATIVE);

        // After the decline, the denial dialog has taken index 0.
        DialogBuilder denial = (DialogBuilder) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(denial.getDialog().isShowing());
        click(denial, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleAcceptedRequestsPermissions() {
        Host activity = startAskingRationale();

        click((DialogBuilder) activity.getSupportFragmentManager().getFragments().get(0), DialogInterface.BUTTON_POSITIVE);
        // Accepting the rationale goes on to the system request for Host's permissions, which here
        // are CAMERA only.
        assertEquals(Manifest.permission.CAMERA,
                     shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void receivesItsBroadcastsWhileAlive() {
        // The activity is only created, not resumed, yet the first broadcast is delivered, so the
        // receiver is already registered after create.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class, intent(Host.class)).create();
        Host activity = controller.get();
        BroadcastHelper.sendAction(activity, "test.PING");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.received.size());

        // After destroy, the second broadcast is not delivered and the count stays at 1.
        controller.destroy();
        BroadcastHelper.sendAction(activity, "test.PING");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.received.size());
    }
}
