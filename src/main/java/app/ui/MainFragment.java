/*
 * Drives the main screen. It has an on/off image that toggles AppSettings.setEnabled, a flipper
 * with settings for either state, and a power-off notification switch that stays on only while
 * full features are bought or a reward has not expired. A locked attempt opens a Buy/Watch dialog
 * below Android Q, or a notice that the feature is unsupported on Q and later. A purchase travels
 * as a broadcast to onReceive, which opens IabActivity with request code 0, and onActivityResult
 * then records it. On Q and later, a missing-permissions link starts a chain: the device admin
 * request (code 1), then managed-profile provisioning (code 2), then a profile-owner check.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.activities.MainActivity;
import app.prefs.AppSettings;
import app.prefs.InAppProduct;
import app.receivers.DeviceAdminReceiver;

import app.fragments.DialogBuilder;
import app.fragments.DialogListener;
import app.iab.IabActivity;
import d.wls.ToastsService;

import haibison.chargepluswifi.BuildConfig;
import haibison.chargepluswifi.R;

import app.broadcast.BroadcastHelper;
import app.provider.codes.ResourceUtils;
import app.provider.codes.ViewFinder;

import java.util.UUID;

public final class MainFragment extends AlertDialog implements DialogListener {

    /**
     * Action string for the purchase broadcast. The dialog tags below share its prefix, and
     * onDialogResult tells the dialogs apart by exact match.
     */
    private static final String PURCHASE_FULL_FEATURES =
            "3cc9f269-0a8f3517-e545b972-484f5e6b.MainFragment.PURCHASE_FULL_FEATURES";

    private static final String FULL_FEATURE_DIALOG =
            "3cc9f269-0a8f3517-e545b972-484f5e6b.MainFragment.full_feature_dialog";
    private static final String GRANT_DEVICE_ADMIN =
            "3cc9f269-0a8f3517-e545b972-484f5e6b.MainFragment.grant_device_admin";
    private static final String SHOW_NOTIFICATION_SETTINGS_FOR_API_26PLUS =
            "3cc9f269-0a8f3517-e545b972-484f5e6b.MainFragment.show_notification_settings_for_api_26plus";

    // Views
    private ImageView appSwitchImage;
    /**
     * Shows child 0 while the app is enabled and child 1 while it is disabled, as set in
     * refreshUi.
     */
    private ViewFlipper settingsFlipper;
    private CompoundButton notificationSwitch;
    /**
     * Visible only on Android Q and later, and only while the app is not both an active device
     * admin and the profile owner.
     */
    private View missingPermissionsView;

    /**
     * Broadcasts the request to purchase full features.
     *
     * @param context
     *         the context
     */
    public static void sendPurchaseRequest(@NonNull Context context) {
        // Only the action is set on the broadcast, and onReceive matches on that action alone.
        BroadcastHelper.sendAction(context, PURCHASE_FULL_FEATURES);
    }

    @Nullable
    @Override
    protected IntentFilter createIntentFilter() {
        // The filter covers only the purchase action, so onReceive gets nothing else through it.
        return BroadcastHelper.createFilter(null, new String[]{PURCHASE_FULL_FEATURES});
    }

    @Override
    protected void onReceive(@Nullable BroadcastReceiver receiver, @NonNull Intent intent, @NonNull String
            action, @Nullable Uri data) {
        super.onReceive(receiver, intent, action, data);
        final Context context = getContext();
        if (PURCHASE_FULL_FEATURES.equals(action)) {
            // A purchase is started only below Android Q. On Q and later, the user gets a notice
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    // Request code 0 routes the purchase result to the first case of
                    // onActivityResult. The SKU extra carries the Serializable InAppProduct.
                    Intent i = new Intent("d:iab:0.5.0:IabActivity.PURCHASE_ITEM", null, context, IabActivity.class)
                            .putExtra("d:iab:0.5.0:IabActivity.SKU", InAppProduct.fullFeatures);
                    startActivityForResult(i, 0);
                } catch (Throwable t) {
                    // Any failure to start the purchase screen is logged and shown as a generic
                    // retry toast instead of being thrown.
                    Log.e("C+W#40/2.3.12", t.getMessage(), t);
                    ToastsService.showShortToastResource(context, R.string.msg__unknown_error__try_again);
                }
            } else {
                showFullFeaturesUnsupported();
            }
        }
    }

    @Override
    public String getListenerTag() {
        return "3cc9f269-0a8f3517-e545b972-484f5e6b.MainFragment";
    }

    @Override
    public void onDialogResult(@NonNull DialogBuilder builder, @Nullable String tag, @NonNull Message result) {
        // Dialogs shown without a tag, such as the unsupported notice and the error notice, stop
        // here.
        if (tag == null)
            return;

        final Context context = getContext();
        switch (tag) {
            case FULL_FEATURE_DIALOG:
                // result.what identifies the button that was pressed. Any value not listed is
                // ignored.
                switch (result.what) {
                    // "Buy"
                    case -3:
                        sendPurchaseRequest(context);
                        break;
                    // "Watch"
                    case -2:
                        MainActivity.sendRewardedBroadcast(context);
                        break;
                }
                break;
            case SHOW_NOTIFICATION_SETTINGS_FOR_API_26PLUS:
                // Only -3 opens the system notification settings for this app's package.
                if (result.what == -3) {
                    try {
                        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, BuildConfig.APPLICATION_ID);
                        startActivity(i);
                    } catch (Throwable t) {
                        Log.e("C+W#40/2.3.12", t.getMessage(), t);
                        ToastsService.showShortToastResource(context, R.string.msg__unknown_error__try_again);
                    }
                }
                break;
            case GRANT_DEVICE_ADMIN:
                if (result.what == -3) {
                    try {
                        // The receiver component is enabled first, without killing the process, so
                        // the admin request names an enabled component.
                        final ComponentName componentName = DeviceAdminReceiver.getComponentName(context);
                        context.getPackageManager().setComponentEnabledSetting(
                                componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        // The explanation text appears on the system's add-admin screen. Its
                        // outcome comes back through onActivityResult.
                        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName)
                                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        getString(R.string.text__device_admin_desc));
                        // Request code 1: enabling device admin
                        startActivityForResult(i, 1);
                    } catch (Throwable t) {
                        Log.e("C+W#40/2.3.12", t.getMessage(), t);
                        ToastsService.showShortToastResource(context, R.string.msg__unknown_error__try_again);
                    }
                }
                break;
        }
    }

    private final View.OnClickListener buttonClickListener = v -> {
        final Context context = getContext();
        switch (v.getId()) {
            case R.id.image__app_switch:
                // Flips the stored state, which on O and later also starts or stops the monitor.
                // It then redraws the icon and flipper to match.
                AppSettings.setEnabled(context, !AppSettings.isEnabled(context));
                refreshUi();
                break;
            case R.id.text__show_notification_settings_for_api_26_plus: {
                final DialogBuilder dlgBuilder = new DialogBuilder();
                dlgBuilder.setTag(SHOW_NOTIFICATION_SETTINGS_FOR_API_26PLUS);
                dlgBuilder.setListeners(MainFragment.this);
                // The HTML format string is filled with the app name, the settings label and the
                // app name again, in that order.
                dlgBuilder.setMessage(ResourceUtils.getFormattedHtmlString(context, R.string
                        .phtml__10_second_notification_on_api_26plus_explained, getString(R.string.app_name),
                        getString(R.string.settings), getString(R.string.app_name)));
                dlgBuilder.setPositiveButton(R.string.settings);
                dlgBuilder.setNegativeButton(android.R.string.cancel);
                dlgBuilder.show(getFragmentManager());
            }
            break;
            case R.id.text__missing_permissions: {
                final DialogBuilder dlgBuilder = new DialogBuilder();
                dlgBuilder.setTag(GRANT_DEVICE_ADMIN);
                dlgBuilder.setListeners(MainFragment.this);
                dlgBuilder.setMessage(ResourceUtils.getFormattedHtmlString(context,
                        R.string.html__grant_device_admin_permission, getString(R.string.text__grant_permissions)));
                dlgBuilder.setPositiveButton(R.string.text__grant_permissions);
                dlgBuilder.setNegativeButton(android.R.string.cancel);
                dlgBuilder.show(getFragmentManager());
            }
            break;
        }
    };

    /**
     * Shown where purchases are not offered, on Android Q and later. It has no tag, so
     * onDialogResult ignores its result.
     */
    private void showFullFeaturesUnsupported() {
        final DialogBuilder dlg = new DialogBuilder();
        dlg.setMessage(ResourceUtils.getHtmlString(getContext(), R.string.html__full_features_not_supported_on_android_29_plus));
        dlg.setNegativeButton(android.R.string.cancel);
        dlg.show(getFragmentManager());
    }

    /**
     * Reports that the device admin or managed-profile step did not leave the app as profile
     * owner.
     */
    private void showProfileOwnerError() {
        final DialogBuilder dlg = new DialogBuilder();
        dlg.setTitle(R.string.error);
        dlg.setMessage(ResourceUtils.getHtmlString(getContext(), R.string.html__system_does_not_allow_app_to_be_profile_owner));
        dlg.setPositiveButton(android.R.string.ok);
        dlg.show(getFragmentManager());
    }


    private final CompoundButton.OnCheckedChangeListener notificationSwitchListener = (compoundBtn, isChecked) -> {
        final Context context = getContext();
        switch (compoundBtn.getId()) {
            case R.id.switch__10_second_notification:
                // Turning the switch on is allowed only with a purchase or a reward that has not
                // expired. An expiry one hour from now passes, while the default 0 fails.
                if (isChecked) {
                    if (AppSettings.hasFullFeatures(context) || AppSettings.getRewardExpiration(context) >
                            System.currentTimeMillis()) {
                        AppSettings.setPowerOffNotificationShown(context, true);
                    } else {
                        // Unchecking the switch runs this listener again with isChecked false,
                        // which stores false. A refused attempt therefore always leaves the flag
                        // off.
                        notificationSwitch.setChecked(false);
                        // Below Q the user may choose Buy, which calls sendPurchaseRequest, or
                        // Watch, which calls MainActivity.sendRewardedBroadcast; both are routed
                        // through onDialogResult.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            final DialogBuilder dlg = new DialogBuilder();
                            dlg.setTag(FULL_FEATURE_DIALOG);
                            dlg.setListeners(MainFragment.this);
                            dlg.setMessage(ResourceUtils.getFormattedHtmlString(context,
                                    R.string.phtml__enabling_full_features, getString(R.string.buy)));
                            dlg.setPositiveButton(R.string.buy);
                            dlg.setNegativeButton(android.R.string.cancel);
                            dlg.setNeutralButton(R.string.watch);
                            dlg.show(getFragmentManager());
                        } else {
                            showFullFeaturesUnsupported();
                        }
                    }
                } else {
                    AppSettings.setPowerOffNotificationShown(context, false);
                }
                break;
        }
    };

    private void refreshUi() {
        final Context context = getContext();
        final boolean enabled;
        // The permissions link matters only from Android Q on, and it hides once the app is both
        // admin and profile owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (DeviceAdminReceiver.isAdminActive(context) && DeviceAdminReceiver.isProfileOwner(context)) {
                missingPermissionsView.setVisibility(View.GONE);
            } else {
                missingPermissionsView.setVisibility(View.VISIBLE);
            }
        } else {
            missingPermissionsView.setVisibility(View.GONE);
        }
        enabled = AppSettings.isEnabled(context);
        appSwitchImage.setImageResource(enabled
                ? R.drawable.ic__app_switch__on
                : R.drawable.ic__app_switch__off);
        settingsFlipper.setDisplayedChild(enabled ? 0 : 1);
        // The switch is on only when features are unlocked and the stored flag is set. Once the
        // listener is attached, any change here runs it, so a reward that has expired unchecks the
        // switch and stores false.
        notificationSwitch.setChecked((AppSettings.hasFullFeatures(context)
                || AppSettings.getRewardExpiration(context)
                > System.currentTimeMillis()) && AppSettings.isPowerOffNotificationShown(context));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // A non-null appSwitchImage means views from an earlier inflation are still held, so no
        // new view is returned. onDestroyView clears it so the next call inflates again.
        if (appSwitchImage != null)
            return null;

        final View rootView = inflater.inflate(R.layout.fragment__main, container, false);
        appSwitchImage = ViewFinder.findView(rootView, R.id.image__app_switch);
        settingsFlipper = ViewFinder.findView(rootView, R.id.flipper__settings);
        notificationSwitch = ViewFinder.findView(rootView, R.id.switch__10_second_notification);
        missingPermissionsView = rootView.findViewById(R.id.text__missing_permissions);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view is inflated anew and its views replace these.
        appSwitchImage = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so a reward that has expired or a newly granted admin shows up.
        refreshUi();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView hint = ViewFinder.findView(view, R.id.text__10_second_notification__hint);
        hint.setText(ResourceUtils.getFormattedHtmlString(getContext(), R.string.phtml__10_second_notification__hint,
                getString(android.R.string.cancel)));

        // Runs before the switch listener is attached, so setting the first check state here does
        // not write back to AppSettings.
        refreshUi();

        // The app switch and the missing-permissions link share one click listener, which branches
        // on the view id.
        for (final View v : new View[]{
                appSwitchImage,
                missingPermissionsView}) {
            v.setOnClickListener(buttonClickListener);
        }

        View notificationSettingsLink = view.findViewById(R.id.text__show_notification_settings_for_api_26_plus);
        // The link to the system notification settings exists only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSettingsLink.setVisibility(View.VISIBLE);
            notificationSettingsLink.setOnClickListener(buttonClickListener);
        } else {
            notificationSettingsLink.setVisibility(View.GONE);
        }

        notificationSwitch.setOnCheckedChangeListener(notificationSwitchListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Context context = getContext();

        switch (requestCode) {
            // Purchasing full features
            case 0:
                switch (resultCode) {
                    // -1 is Activity.RESULT_OK. A new purchase and a restored one both unlock
                    // features the same way.
                    case -1:
                    case 2:
                        AppSettings.setFullFeatures(context, true);
                        // Clicking toggles the switch. After a refused attempt it is unchecked, so
                        // the click checks it, and the listener, now seeing full features, stores
                        // the flag as on.
                        notificationSwitch.performClick();
                        // Result code 2: the purchase was restored
                        if (resultCode == 2) {
                            final DialogBuilder dialog = new DialogBuilder();
                            dialog.setMessage(getString(R.string.msg__your_purchase_restored));
                            dialog.setPositiveButton(android.R.string.ok);

                            @SuppressLint("CommitTransaction") final FragmentTransaction fm = getFragmentManager()
                                    .beginTransaction();
                            // A random UUID tag keeps this dialog from clashing with any other
                            // fragment tag.
                            fm.add(dialog, UUID.randomUUID().toString());
                            fm.commit();
                        }
                        break;
                    case 5:
                        ToastsService.showShortToastResource(context, R.string.msg__time_verification_failed__try_again);
                        break;
                    // Any other result is shown with its codes, so request code 0 with result code
                    // 7 formats as "0 -> 7".
                    default:
                        ToastsService.showLongToast(context, context.getString(R.string
                                        .fmt__contact_developer_with_error_code, String.format("%d -> %d",
                                requestCode, resultCode)));
                        break;
                }
                break;
            // Enabling device admin
            case 1:
                // Nothing happens if admin was not granted. With admin active, managed-profile
                // provisioning starts only if DevicePolicyManager allows it; otherwise the
                // profile-owner error shows.
                if (DeviceAdminReceiver.isAdminActive(context)) {
                    if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                            .isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
                        try {
                            // Request code 2: provisioning managed profile
                            startActivityForResult(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
                                            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                                                    DeviceAdminReceiver.getComponentName(context)),
                                    2);
                        } catch (Throwable t) {
                            Log.e("C+W#40/2.3.12", t.getMessage(), t);
                            showProfileOwnerError();
                        }
                    } else {
                        showProfileOwnerError();
                    }
                }
                break;
            // Provisioning managed profile
            case 2:
                // Whatever result code provisioning returns, the error shows unless the app is now
                // the profile owner.
                if (!DeviceAdminReceiver.isProfileOwner(context))
                    showProfileOwnerError();
                break;
        }
    }

}
