/*
 * Walks through the permission prompts of MainActivity: the missing-permissions text, the
 * device-admin grant dialog and system request, the follow-up after that request returns, and the
 * link to the app's notification settings. start() builds a fresh activity, so a test that changes
 * device policy calls it again to see the new state. dialog() finds a DialogBuilder fragment by
 * the end of its tag, and clickPositive() presses its positive button.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.activities.MainActivity;
import app.fragments.DialogBuilder;
import app.receivers.DeviceAdminReceiver;
import haibison.chargepluswifi.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private Context context;
    private ComponentName admin;
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, DeviceAdminReceiver.class);
    }

    private void start() {
        // Every call builds a new activity and replaces the field.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no matching dialog exists.
     */
    private DialogBuilder dialog(String tagEnd) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getClass() == DialogBuilder.class && String.valueOf(f.getTag()).endsWith(tagEnd))
                return (DialogBuilder) f;
        return null;
    }

    private void clickPositive(DialogBuilder dlg) {
        ((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click handler posted, such as the activity start checked below.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void missingPermissionsDialogEnablesReceiverAndAsksForDeviceAdmin() {
        start();
        View text = activity.findViewById(R.id.text__missing_permissions);
        assertEquals(View.VISIBLE, text.getVisibility());
        text.performClick();
        clickPositive(dialog("grant_device_admin"));

        // Pressing the grant button enables the DeviceAdminReceiver component as well as asking
        // for admin rights.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(admin));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The admin is granted; this host allows no managed profile, so the error dialog follows.
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        // Hands the OK result back to the activity, as if the system screen had returned.
        shadow.receiveResult(asked, Activity.RESULT_OK, null);
        // The untagged dialog here is the error dialog.
        assertNotNull(dialog("null"));
    }

    @Test
    public void missingPermissionsTextGoesOnlyWithAdminAndProfileOwner() {
        // An active admin alone leaves the text showing.
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text__missing_permissions).getVisibility());

        // Adding profile owner and restarting the activity hides the text.
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.text__missing_permissions).getVisibility());
    }

    @Test
    public void refusedDeviceAdminShowsNoFurtherDialog() {
        start();
        activity.findViewById(R.id.text__missing_permissions).performClick();
        DialogBuilder grant = dialog("grant_device_admin");
        clickPositive(grant);
        // Dismissed by hand so that the empty-tag check below cannot find the grant dialog itself.
        grant.dismiss();
        Intent asked = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // A refused request leaves no DialogBuilder with any tag.
        assertNull(dialog(""));
    }

    @Test
    public void notificationSettingsLinkOpensTheAppsNotificationSettings() {
        start();
        activity.findViewById(R.id.text__show_notification_settings_for_api_26_plus).performClick();
        clickPositive(dialog("show_notification_settings_for_api_26plus"));

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package extra makes the settings screen open on this app.
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
