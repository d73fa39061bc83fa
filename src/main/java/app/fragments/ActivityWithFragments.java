/*
 * An AppCompat activity whose theme, layout, toolbar, fragments and permission requests are all
 * driven by intent extras, which the nested IntentBuilder writes and FragmentInfo parcels
 * describe. onCreate applies night mode, theme and styles before super.onCreate, then sets the
 * content view, adds the initial fragments on a fresh start, and sets up the title, up button and
 * an optional broadcast receiver. The setContentView overrides place every content view inside a
 * RelativeLayout root that may hold a toolbar container at its top. While inLayoutSetup is set,
 * initRootLayout reaches the platform versions instead of this routing. A permission flow starting
 * in onStart asks a PermissionController what to request, shows rationale and denial dialogs
 * through DialogBuilder, and gets their results back as a DialogListener.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.broadcast.BroadcastHelper;
import app.provider.codes.ResourceUtils;
import app.provider.codes.ViewFinder;
import app.intents.ActivityIntentBuilder;
import d.fad7.toolbar.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityWithFragments extends AppCompatActivity implements DialogListener {
    /**
     * Every AppCompatDelegate night-mode constant; applyLocalNightMode checks incoming values
     * against it. Wrapped as unmodifiable once the static block has filled it.
     */
    private static final Set<Integer> VALID_NIGHT_MODES;

    static {
        Set<Integer> set = new HashSet<>();
        int[] modes = {AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY,
                AppCompatDelegate.MODE_NIGHT_AUTO_TIME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.MODE_NIGHT_YES};
        for (int mode : modes) set.add(mode);
        VALID_NIGHT_MODES = Collections.unmodifiableSet(set);
    }

    /**
     * Writes this activity's extras into an intent. Each setter returns the builder cast to a
     * caller-chosen subtype, so subclass builders can keep chaining their own methods.
     */
    public static class IntentBuilder extends ActivityIntentBuilder {
        public IntentBuilder(final Context context,
                             final Intent intent) {
            super(context, intent);
        }

        public IntentBuilder(final Context context,
                             final Class<? extends ActivityWithFragments> activityClass) {
            // A null class falls back to ActivityWithFragments itself.
            this(context, new Intent(context, (null == activityClass)
                    ? ActivityWithFragments.class
                    : activityClass));
        }

        /**
         * Pending intents built here always target an activity, with no extra options unless the
         * three-argument form is used.
         */
        @Override
        public PendingIntent createPendingIntent(int requestCode, int flags) {
            return createPendingIntent(requestCode, flags, null);
        }

        @Override
        public PendingIntent createPendingIntent(int requestCode, int flags, Bundle options) {
            return createActivityPendingIntent(requestCode, flags, options);
        }

        /**
         * Zero removes the extra, so onCreate falls back to the default layout instead of
         * inflating resource 0.
         */
        public <T extends IntentBuilder> T setLayoutId(final int layoutId) {
            if (0 != layoutId) getIntent().putExtra(EXTRA_LAYOUT_ID, layoutId);
            else getIntent().removeExtra(EXTRA_LAYOUT_ID);
            return (T) this;
        }

        /**
         * Turning the toolbar on also turns on action-bar styling for it. Turning it off leaves
         * the style extra unchanged.
         */
        public <T extends IntentBuilder> T setUseToolbarAsActionBar(final boolean use) {
            getIntent().putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, use);
            if (use) this.enableToolbarAsActionBar();
            return (T) this;
        }

        public <T extends IntentBuilder> T setUseActionBarStyleForToolbar(final boolean use) {
            getIntent().putExtra(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, use);
            return (T) this;
        }

        public <T extends IntentBuilder> T enableToolbarAsActionBar() {
            return setUseActionBarStyleForToolbar(true);
        }

        /**
         * The defaults of the app's screens: the toolbar as action bar, in the action bar's style.
         */
        public <T extends IntentBuilder> T enableDefaults() {
            return setUseToolbarAsActionBar(true);
        }

    }

    /**
     * Parcelable recipe for one fragment: its class, the container view id, optional arguments and
     * an optional tag. Lists of these travel in EXTRA_FRAGMENT_INFO_LIST, and a single one travels
     * in EXTRA_DIALOG_FRAGMENT.
     */
    public static final class FragmentInfo<T extends Fragment> implements Parcelable {

        public final Class<? extends T> fragmentClass;
        public final int containerId;
        public final String tag;
        public final Bundle arguments;

        /**
         * A containerId of 0 means no container view. addInitialFragments uses the tag only for
         * the dialog fragment.
         */
        public FragmentInfo(final Class<? extends T> fragmentClass) {
            this(fragmentClass, 0);
        }

        public FragmentInfo(final Class<? extends T> fragmentClass,
                            final int containerId) {
            this(fragmentClass, containerId, null);
        }

        public FragmentInfo(final Class<? extends T> fragmentClass,
                            final int containerId,
                            final Bundle arguments) {
            this(fragmentClass, containerId, arguments, null);
        }

        public FragmentInfo(final Class<? extends T> fragmentClass,
                            final int containerId,
                            final Bundle arguments,
                            final String tag) {
            this.fragmentClass = fragmentClass;
            this.containerId = containerId;
            this.arguments = arguments;
            this.tag = tag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (class as Serializable, id, bundle, tag) must match the read order
            // in the Parcel constructor. Reordering either side would make them read each other's
            // fields.
            dest.writeSerializable(this.fragmentClass);
            dest.writeInt(this.containerId);
            dest.writeBundle(this.arguments);
            dest.writeString(this.tag);
        }

        protected FragmentInfo(Parcel in) {
            //noinspection unchecked
            this.fragmentClass = (Class<? extends T>) in.readSerializable();
            this.containerId = in.readInt();
            this.arguments = in.readBundle();
            this.tag = in.readString();
        }

        public static final Parcelable.Creator<FragmentInfo> CREATOR = new Parcelable.Creator<FragmentInfo>() {
            @Override
            public FragmentInfo createFromParcel(Parcel source) {
                return new FragmentInfo(source);
            }

            @Override
            public FragmentInfo[] newArray(int size) {
                return new FragmentInfo[size];
            }
        };

        public T createFragment() {
            T fragment;
            try {
                // Needs a public no-argument constructor. Reflection failures are rethrown
                // unchecked, so a bad class makes the caller crash instead of silently skipping
                // the fragment.
                fragment = this.fragmentClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            if (null != this.arguments) {
                Bundle currArgs = fragment.getArguments();
                // If getArguments() returns null, the stored bundle is handed to setArguments(). Otherwise it is merged
                // into the returned bundle, and entries with the same key are replaced.
                if (null == currArgs) {
                    fragment.setArguments(this.arguments);
                } else {
                    // Points the existing bundle at this class's loader before the merge, so any
                    // app classes inside it can be found if its contents have to be unparcelled.
                    currArgs.setClassLoader(ActivityWithFragments.class.getClassLoader());
                    currArgs.putAll(this.arguments);
                }
            }
            return fragment;
        }
    }

    /**
     * How setContentView pads the content view, using the activity horizontal and vertical margin
     * dimensions. NONE leaves the padding untouched.
     */
    public enum PaddingMode {
        ALL,
        VERTICAL,
        HORIZONTAL,
        NONE
    }

    /**
     * Supplies the permission flow. Null or empty permissions mean nothing is requested. An empty
     * rationale message skips the explaining dialog, and an empty denial message skips the denial
     * dialog, finishing right away if shouldFinishOnDenial is true.
     */
    public interface PermissionController {
        String[] getPermissions();

        CharSequence getRationaleMessage();

        boolean shouldFinishOnDenial();

        void onPermissionsGranted();

        CharSequence getDenialMessage();
    }

    /**
     * Intent extra keys read by onCreate, the setContentView overrides, initRootLayout and the
     * permission flow.
     */
    public static final String EXTRA_FRAGMENT_INFO_LIST = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.fragment_info_list";
    public static final String EXTRA_DIALOG_FRAGMENT = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.dialog_fragment";
    public static final String EXTRA_USE_WRAP_CONTENT_HEIGHT = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_wrap_content_height";
    public static final String EXTRA_PADDING = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.padding";
    public static final String EXTRA_USE_TOOLBAR_AS_ACTION_BAR = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_toolbar_as_action_bar";
    public static final String EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_action_bar_style_for_toolbar";
    public static final String EXTRA_TOOLBAR_LAYOUT = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.toolbar_layout";
    public static final String EXTRA_LAYOUT_ID = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.layout_id";
    public static final String EXTRA_SET_HOME_AS_UP = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.set_home_as_up";
    public static final String EXTRA_HOME_AS_UP_ICON = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.home_as_up_icon";
    public static final String EXTRA_CHECKED_PERMISSIONS_HANDLER = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.checked_permissions_handler";
    public static final String EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_fixed_dialog_size_for_large_screens";
    public static final String EXTRA_LOCAL_NIGHT_MODE = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.local_night_mode";

    /**
     * Dialog tags that onDialogResult uses to tell the rationale dialog apart from the denial
     * dialog.
     */
    private static final String TAG_REQUEST_PERMISSIONS = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.request_permissions";
    private static final String TAG_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE = "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.show_permissions_user_denial_explaining_message";

    /**
     * Request code that onRequestPermissionsResult matches; results for other codes are passed to
     * super only.
     */
    private static final int RC_PERMISSIONS_REQUEST = 98;

    // region fields
    private PermissionController permissionController;
    private RelativeLayout rootLayout;
    /**
     * Holds the toolbar inside the root layout. When it is non-null, content is laid out below it
     * and kept while content views are swapped.
     */
    private ViewGroup toolbarContainer;
    /**
     * Set when a permission result reports a denial, and consumed in the next onResume.
     */
    private boolean permissionsDenied = false;
    /**
     * Non-null only while a receiver built by registerIntentReceiver is registered.
     */
    private BroadcastReceiver intentReceiver;
    /**
     * While true, the setContentView overrides go straight to the platform implementation. Without
     * it, initRootLayout's own setContentView calls would loop back into getRootLayout.
     */
    private boolean inLayoutSetup = false;
    /**
     * Runs once in onResumeFragments() and is then dropped.
     */
    private List<Runnable> pendingActions;
    /**
     * Orientation last seen, so onConfigurationChanged can ignore changes that keep the same
     * orientation.
     */
    private int lastOrientation;
    // endregion fields

    // region base overrides
    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
    }

    // endregion base overrides

    // region local night mode
    protected final void applyLocalNightMode(int nightMode) {
        // Values outside VALID_NIGHT_MODES change nothing; onCreate passes MODE_NIGHT_UNSPECIFIED
        // only when the extra is present but not an int.
        if (VALID_NIGHT_MODES.contains(nightMode)) {
            // Sets both the process-wide default and this activity's own mode.
            AppCompatDelegate.setDefaultNightMode(nightMode);
            getDelegate().setLocalNightMode(nightMode);
        } else Log.e("FAD7::0.20.1",
                     "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments -> invalid local night mode: " + nightMode);

    }
    // endregion local night mode

    // region lifecycle
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Actions run in list order, after the fragments have resumed.
        if (null != pendingActions) {
            for (Runnable action : pendingActions)
                action.run();
            pendingActions = null;
        }
    }

    /**
     * Creates an {@link IntentBuilder} wrapping this activity's intent.<br/>
     * Subclasses may override it to create builders of their own types.
     *
     * @param <T> the {@link IntentBuilder} type
     * @return new instance of {@link IntentBuilder}
     */
    protected <T extends IntentBuilder> T createBuilder() {
        return (T) new IntentBuilder(this, getIntent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: starting in portrait sets lastOrientation to portrait in onCreate. A rotation
        // to landscape reapplies the fixed dialog size, while a later change that stays in
        // landscape does not.
        if (getIntent().getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
            int orientation = newConfig.orientation;
            if (orientation != this.lastOrientation) {
                this.lastOrientation = orientation;
                DialogBuilder.applyFixedDialogSize(getWindow());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Night mode, theme and styles are all applied before super.onCreate and setContentView,
        // so the delegate and every view inflated afterwards use them.
        if (intent.hasExtra(EXTRA_LOCAL_NIGHT_MODE))
            applyLocalNightMode(intent.getIntExtra(EXTRA_LOCAL_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED));

        // An explicit theme extra wins. Otherwise an int "defaultTheme" in the activity's manifest
        // meta-data is used, and if neither exists the manifest theme stays.
        if (intent.hasExtra(ActivityIntentBuilder.EXTRA_THEME))
            setTheme(intent.getIntExtra(ActivityIntentBuilder.EXTRA_THEME, 0));
        else try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo info = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if ((null != info.metaData) &&
                    info.metaData.containsKey("defaultTheme"))
                setTheme(info.metaData.getInt("defaultTheme"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FAD7::0.20.1", e.getMessage(), e);
        }

        // Styles are applied in list order with force set to true, so a later style overrides
        // attributes set by an earlier one.
        if (intent.hasExtra(ActivityIntentBuilder.EXTRA_STYLES)) {
            ArrayList<Integer> styleIds = intent.getIntegerArrayListExtra(ActivityIntentBuilder.EXTRA_STYLES);
            Resources.Theme theme = getTheme();
            for (Integer styleId : styleIds) theme.applyStyle(styleId, true);
        }

        // Each id is first passed through ResourceUtils.resolveThemeAttrId, and the style it
        // yields is then applied the same way.
        if (intent.hasExtra(ActivityIntentBuilder.EXTRA_ATTR_STYLES)) {
            ArrayList<Integer> attrIds = intent.getIntegerArrayListExtra(ActivityIntentBuilder.EXTRA_ATTR_STYLES);
            Resources.Theme theme = getTheme();
            for (Integer attrId : attrIds) theme.applyStyle(ResourceUtils.resolveThemeAttrId(this, attrId), true);
        }

        super.onCreate(savedInstanceState);

        // Goes through the overridden setContentView(int), so the default layout id builds the
        // root layout instead of being inflated directly.
        setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.fad7_f5f48ccd__activity__with_fragments));

        // On recreation the fragment manager restores the earlier fragments, and adding them again
        // would duplicate them.
        if (null == savedInstanceState)
            addInitialFragments();

        // A title given as an Integer is treated as a string resource and one given as a
        // CharSequence is used as is. Any other type is ignored.
        if (intent.hasExtra(ActivityIntentBuilder.EXTRA_TITLE)) {
            Object title = intent.getExtras().get(ActivityIntentBuilder.EXTRA_TITLE);
            if (title instanceof Integer)
                this.setTitle((Integer) title);
            else if (title instanceof CharSequence)
                this.setTitle((CharSequence) title);
        }

        // Needs an action bar, which exists here only if the theme provides one or initRootLayout
        // installed the toolbar.
        if (intent.getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
            ActionBar actionBar = this.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (intent.hasExtra(EXTRA_HOME_AS_UP_ICON))
                    actionBar.setHomeAsUpIndicator(intent.getIntExtra(EXTRA_HOME_AS_UP_ICON, 0));
            }
        }

        // Paired with unregisterIntentReceiver in onDestroy.
        registerIntentReceiver();
        // Seeds the orientation comparison used by onConfigurationChanged.
        this.lastOrientation = getResources().getConfiguration().orientation;
        if (intent.getBooleanExtra(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false))
            DialogBuilder.applyFixedDialogSize(getWindow());
    }

    @Override
    protected void onDestroy() {
        unregisterIntentReceiver();
        super.onDestroy();
    }

    // endregion lifecycle

    // region menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back only when this activity itself enabled it through
        // EXTRA_SET_HOME_AS_UP.
        if ((android.R.id.home == item.getItemId()) &&
                getIntent().getBooleanExtra(EXTRA_SET_HOME_AS_UP, false)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion menu

    // region permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case RC_PERMISSIONS_REQUEST:
                // Denial of any single permission counts as a denial. An empty results array
                // leaves granted true, so the controller is told the permissions were granted.
                boolean granted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED)
                        granted = false;
                if (granted) {
                    PermissionController permissionController = getPermissionController();
                    if (null != permissionController)
                        permissionController.onPermissionsGranted();
                } else {
                    // Handled later in onResume rather than here, once the activity is back in the
                    // foreground.
                    this.permissionsDenied = true;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // try test for permissions denial after transition between activities
        if (this.permissionsDenied) {
            // Cleared first so the denial is handled only once per result.
            this.permissionsDenied = false;
            handlePermissionDenial();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the intent flag checked inside limits it to one real pass per
        // intent unless forced.
        this.requestPermissionsIfNeeded(false);
    }
    // endregion permissions

    protected final void initRootLayout() {
        // Idempotent: once the root exists, later calls keep it and its toolbar.
        if (null != this.rootLayout) return;

        synchronized (getClass()) {
            // Reset at the end of this block, so the content-view overrides return to routing
            // content into the root.
            this.inLayoutSetup = true;

            // With wrap-content height, the default layout is attached with MATCH_PARENT width and
            // WRAP_CONTENT height; otherwise it fills the window.
            if (getIntent().getBooleanExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT, false)) {
                View contentView = getLayoutInflater()
                        .inflate(R.layout.fad7_f5f48ccd__activity__with_fragments,
                                 null);
                setContentView(contentView,
                               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                          ViewGroup.LayoutParams.WRAP_CONTENT));
            } else setContentView(R.layout.fad7_f5f48ccd__activity__with_fragments);

            this.rootLayout = ViewFinder.findView(this, R.id.fad7_f5f48ccd__root);

            // The toolbar container is added to the root aligned to its top, and its generated id
            // is what later content is placed BELOW.
            if (getIntent().getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, false)) {
                this.toolbarContainer = new FrameLayout(this);
                this.toolbarContainer.setId(R.id.fad7_f5f48ccd__toolbar_container);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                this.rootLayout.addView(this.toolbarContainer, layoutParams);

                // The toolbar layout can be replaced by the intent. The toolbar inside it must
                // still carry the fragment toolbar id passed next.
                int toolbarLayoutId = getIntent().getIntExtra(EXTRA_TOOLBAR_LAYOUT,
                                                              R.layout.fad7_f5f48ccd__toolbar);

                // Defaults to true when the extra is absent, so the toolbar takes the action bar's
                // style unless the intent turns it off.
                boolean wrapToActionBarStyle = getIntent().getBooleanExtra(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR,
                                                                           true);

                View[] viewWithToolbar = ToolbarHelper.inflateToolbar(
                        this,
                        toolbarLayoutId,
                        R.id.fad7_f5f48ccd__toolbar,
                        wrapToActionBarStyle
                );
                // ToolbarHelper returns the view to add at index 0 and the Toolbar itself at index
                // 1.
                this.toolbarContainer.addView(viewWithToolbar[0],
                                              new ViewGroup.LayoutParams(
                                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.WRAP_CONTENT
                                              ));
                this.setSupportActionBar((Toolbar) viewWithToolbar[1]);
            } else this.toolbarContainer = null;
            this.inLayoutSetup = false;
        }
    }

    // region intent broadcasts
    protected IntentFilter createIntentFilter() {
        // Returning null (the default) means no receiver is ever registered; subclasses supply a
        // filter to receive broadcasts.
        return null;
    }

    protected void onIntentReceived(BroadcastReceiver receiver, Intent intent, String action, Uri data) { }

    protected void registerIntentReceiver() {
        IntentFilter filter = createIntentFilter();
        if (null == filter) return;

        // Drops any earlier receiver first, so calling this twice never leaves two registered.
        unregisterIntentReceiver();
        this.intentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onIntentReceived(this,
                                 intent,
                                 intent.getAction(),
                                 intent.getData());
            }
        };
        // A registration failure is only logged, and the activity keeps running without
        // broadcasts.
        try {
            BroadcastHelper.registerReceiver(this, this.intentReceiver, filter);
        } catch (Throwable e) {
            Log.e("FAD7::0.20.1", e.getMessage(), e);
        }
    }

    protected void unregisterIntentReceiver() {
        // The field is cleared before unregistering, so a repeated call finds null and does
        // nothing.
        BroadcastReceiver receiver = this.intentReceiver;
        this.intentReceiver = null;

        if (null != receiver) {
            try {
                unregisterReceiver(receiver);
            } catch (Throwable e) {
                Log.e("FAD7::0.20.1", e.getMessage(), e);
            }
        }
    }
    // endregion intent broadcasts

    // region content views
    protected PermissionController getPermissionController() {
        // The permission flow reads the controller only through this method, so a subclass
        // override decides which controller is used.
        return this.permissionController;
    }

    @Override
    public void setContentView(int layoutResID) {
        View newView = null;

        // Three routes: during setup go straight to the platform; the default layout id builds the
        // root; any other layout is inflated against the root and then added through
        // setContentView(View).
        if (this.inLayoutSetup) super.setContentView(layoutResID);
        else if (R.layout.fad7_f5f48ccd__activity__with_fragments == layoutResID) {
            ArrayList<FragmentInfo> fragmentInfoList = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
            // Example: a single FragmentInfo aimed at the fragment container id gets a bare
            // FrameLayout with that id. Two infos, or one aimed at another container, build the
            // full default root layout instead.
            if ((null != fragmentInfoList) && (1 == fragmentInfoList.size()) &&
                    (fragmentInfoList.get(0).containerId == R.id.fad7_f5f48ccd__fragment)) {
                newView = new FrameLayout(this);
                newView.setId(R.id.fad7_f5f48ccd__fragment);
            } else this.initRootLayout();
        } else newView = this.getLayoutInflater().inflate(layoutResID,
                                                          this.getRootLayout(),
                                                          false);
        // In the default-layout route that builds the root, newView stays null and nothing more is
        // added.
        if (null != newView) setContentView(newView);
    }

    protected RelativeLayout getRootLayout() {
        // Built lazily, so any setContentView path can create the root on first use.
        if (null == this.rootLayout) this.initRootLayout();
        return this.rootLayout;
    }

    /**
     * All fragments are added in one transaction. List fragments go into their container ids, and
     * the dialog fragment is added without a container under its tag.
     */
    protected void addInitialFragments() {
        ArrayList<FragmentInfo> fragmentInfoList = getIntent().getParcelableArrayListExtra(EXTRA_FRAGMENT_INFO_LIST);
        FragmentInfo dialogFragmentInfo = getIntent().getParcelableExtra(EXTRA_DIALOG_FRAGMENT);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (null != fragmentInfoList)
            for (FragmentInfo fragmentInfo : fragmentInfoList)
                fragmentTransaction.add(fragmentInfo.containerId, fragmentInfo.createFragment());

        // Debug log appears only when DebugConfig.enabled is set.
        if (DebugConfig.enabled)
            Log.d("FAD7::0.20.1",
                  "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments -> has dialog fragment: "
                          + (null != dialogFragmentInfo)
                          + " | tag: "
                          + ((null != dialogFragmentInfo) ? dialogFragmentInfo.tag : null));
        if (null != dialogFragmentInfo) fragmentTransaction.add(
                dialogFragmentInfo.createFragment(),
                dialogFragmentInfo.tag
        );
        // An empty transaction is not committed, e.g. when the intent has neither extra.
        if (!fragmentTransaction.isEmpty()) fragmentTransaction.commit();
    }

    protected void handlePermissionDenial() {
        PermissionController permissionController = getPermissionController();
        // Without a controller there is nothing to explain or finish.
        if (null == permissionController) return;

        CharSequence message = permissionController.getDenialMessage();
        // No message means no dialog: the activity either finishes with RESULT_CANCELED or just
        // stays open.
        if (TextUtils.isEmpty(message)) {
            if (permissionController.shouldFinishOnDenial()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return;
        }

        // A non-cancelable dialog with only a cancel button. Its result comes back to
        // onDialogResult under the denial tag, which decides whether to finish.
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.setTag(TAG_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE);
        dialogBuilder.setListeners(new DialogListener[]{this});
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton(android.R.string.cancel);
        dialogBuilder.setCancelable(false);
        dialogBuilder.show(this.getSupportFragmentManager());
    }

    @Override
    public void onDialogResult(DialogBuilder dialog, String tag, Message message) {
        // Rationale dialog result: when message.what is -3 the permissions are requested; any
        // other value goes to denial handling.
        if (TAG_REQUEST_PERMISSIONS.equals(tag)) {
            if (message.what != -3)
                handlePermissionDenial();
            else
                requestPermissions(getPermissionController().getPermissions(),
                                   RC_PERMISSIONS_REQUEST);
        } else if (TAG_SHOW_PERMISSIONS_USER_DENIAL_EXPLAINING_MESSAGE.equals(tag)) {
            // After the denial dialog closes, the activity finishes only if the controller asks
            // for it.
            PermissionController permissionController = this.getPermissionController();
            if ((null != permissionController) && permissionController.shouldFinishOnDenial()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermissionsIfNeeded(boolean force) {
        // Runtime permission checks exist only from API 23 (M); on older versions this returns at
        // once.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) return;
        // The checked flag lives on the activity's intent, so later onStart calls skip the check;
        // force bypasses it.
        if (!force &&
                getIntent().getBooleanExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, false))
            return;

        // Set before the controller is consulted, so even a pass that finds nothing to request
        // counts as done.
        getIntent().putExtra(EXTRA_CHECKED_PERMISSIONS_HANDLER, true);

        PermissionController permissionController = this.getPermissionController();
        if (null == permissionController) return;

        String[] permissions = permissionController.getPermissions();
        // Null or empty permission lists end the flow without calling onPermissionsGranted.
        if ((null == permissions) || 0 == permissions.length)
            return;

        boolean accessAllowed = true;
        // Stops at the first permission not yet granted; accessAllowed stays true only if every
        // one is granted.
        for (String permission : permissions) {
            accessAllowed = PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission);
            if (!accessAllowed) break;
        }

        // Already granted: the controller is told immediately and no system request is made.
        if (accessAllowed) {
            permissionController.onPermissionsGranted();
            return;
        }

        CharSequence rationaleMessage = permissionController.getRationaleMessage();
        if (!TextUtils.isEmpty(rationaleMessage)) {
            boolean showRationale = false;
            // One permission needing a rationale is enough to show the explaining dialog for the
            // whole set.
            for (String permission : permissions) {
                showRationale = shouldShowRequestPermissionRationale(permission);
                if (showRationale) break;
            }

            // The dialog defers the request: its result reaches onDialogResult under
            // TAG_REQUEST_PERMISSIONS, which either requests or handles denial.
            if (showRationale) {
                DialogBuilder dialogBuilder = new DialogBuilder();
                dialogBuilder.setTag(TAG_REQUEST_PERMISSIONS);
                dialogBuilder.setListeners(new DialogListener[]{this});
                dialogBuilder.setMessageResId(R.string.fad7_f5f48ccd__text__permissions_details);
                dialogBuilder.setMessage(rationaleMessage);
                dialogBuilder.setPositiveButton(android.R.string.ok);
                dialogBuilder.setNegativeButton(android.R.string.cancel);
                dialogBuilder.setCancelable(false);
                dialogBuilder.show(this.getSupportFragmentManager());
                return;
            }
        }

        // Reached when there is no rationale message or no permission needs one; the answer
        // arrives in onRequestPermissionsResult.
        requestPermissions(permissions, RC_PERMISSIONS_REQUEST);
    }

    @Override
    public void setContentView(View view) {
        // Outside setup the view fills the width, and its height is WRAP_CONTENT or MATCH_PARENT
        // according to EXTRA_USE_WRAP_CONTENT_HEIGHT.
        if (this.inLayoutSetup) super.setContentView(view);
        else setContentView(view,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                       getIntent().getBooleanExtra(EXTRA_USE_WRAP_CONTENT_HEIGHT,
                                                                                   false)
                                                               ? ViewGroup.LayoutParams.WRAP_CONTENT
                                                               : ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        if (this.inLayoutSetup) super.setContentView(view, params);
        else {
            RelativeLayout rootLayout = getRootLayout();
            // The given params are copied into RelativeLayout params so that placement rules can
            // be added.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);

            // With a toolbar, the content sits below it and only the toolbar container survives
            // the clear-out; without one the root is emptied.
            if (null != this.toolbarContainer) {
                layoutParams.addRule(RelativeLayout.BELOW,
                                     this.toolbarContainer.getId());
                // remove every child except the toolbar container
                for (int i = 0; ; ) {
                    // Example: children [toolbar, A, B]. Index 0 is the toolbar, so i becomes 1. A
                    // is removed, leaving [toolbar, B] with i still 1, then B is removed. The root
                    // then has one child, and i equals the count, so the loop ends.
                    if (1 == rootLayout.getChildCount()) break;
                    if (rootLayout.getChildAt(i) == this.toolbarContainer) i++;
                    else rootLayout.removeViewAt(i);
                    if (i >= rootLayout.getChildCount()) break;
                }
            } else rootLayout.removeAllViews();

            // The new view is the only content child, so repeated setContentView calls replace the
            // content instead of stacking views.
            rootLayout.addView(view, layoutParams);

            // Padding goes on the content view itself, not on the root, so the toolbar stays flush
            // with the edges.
            if (getIntent().hasExtra(EXTRA_PADDING)) {
                PaddingMode paddingMode = (PaddingMode) getIntent().getSerializableExtra(EXTRA_PADDING);
                int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_horizontal_margin);
                int verticalPadding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__activity_vertical_margin);

                // NONE falls through to default and leaves the view's own padding as it is.
                switch (paddingMode) {
                    case ALL:
                        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        break;
                    case VERTICAL:
                        view.setPadding(0, verticalPadding, 0, verticalPadding);
                        break;
                    case HORIZONTAL:
                        view.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                        break;
                    default:
                }
            }
        }
    }
    // endregion content views

    @Override
    public String getListenerTag() {
        // Fixed tag identifying this activity as a dialog listener.
        return "1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments";
    }
}
