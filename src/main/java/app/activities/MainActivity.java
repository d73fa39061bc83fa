/*
 * Main screen: a two-tab pager, main and about, kept in step with a bottom navigation bar, plus
 * the rewarded-ad flow for users without full features. onCreate first starts the charger monitor
 * and PirateService, and may hand off to PirateActivity before any view setup. A rewarded ad is
 * loaded on create; when a reward was granted, the callback that runs after the ad clears it adds
 * one day to the stored reward expiration. While resumed, an ExpirationReminder re-posts itself
 * every 500 ms on the main handler to show the remaining time in a snackbar. When that time runs
 * out, it restarts the activity.
 */
package app.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdHelper;
import app.prefs.AppSettings;
import app.services.ChargerMonitorService;
import app.ui.MainFragment;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import about.AboutFragment;
import about.PrivacyPolicy;
import app.broadcast.BroadcastHelper;
import app.provider.codes.MainHandler;
import app.provider.codes.ViewFinder;
import app.intents.ActivityIntentBuilder;

import app.fragments.ActivityWithFragments;
import app.fragments.DialogBuilder;
import pirate.PirateActivity;
import pirate.PirateService;
import pirate.UkSettings;
import d.wls.ToastsService;

import haibison.chargepluswifi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static android.text.format.DateUtils.SECOND_IN_MILLIS;
import static java.lang.System.currentTimeMillis;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

@SuppressWarnings("WeakerAccess")
public final class MainActivity extends BaseActivity {

    /**
     * Sent by sendRewardedBroadcast and matched in onIntentReceived; createIntentFilter registers
     * only this action.
     */
    private static final String ACTION_SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE =
            "f9e59e19-f1192f44-32b5985f-2bb2e855.SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE";

    private BottomNavigationView bottomNavigation;
    private ViewPager pager;
    private FragmentsAdapter pagerAdapter;

    /**
     * Holds the one reminder currently scheduled, or null while paused; each run checks that it is
     * still the instance stored here, so a replaced reminder stops re-posting itself.
     */
    private final AtomicReference<ExpirationReminder> reminder = new AtomicReference<>();

    /**
     * We post all delayed and periodic tasks on main thread WHEN UI is being used. When stopping UI, we will try to remove
     * all pending tasks from this handler.
     */
    @SuppressWarnings("WeakerAccess")
    private final Handler handler = MainHandler.newMainHandler();

    // Ad stuff.
    private RewardedAd rewardedAd;

    /**
     * When a {@link RewardItem} is granted to a {@link RewardedAd} instance, we put it into this hash map. Note that generally
     * we only have 1 entry with value {@code true}.
     * <p>We use this to determine if <em>the user has watched enough</em>.</p>
     */
    private final Map<RewardedAd, Boolean> rewardGrants = Collections.synchronizedMap(new HashMap<>());

    /**
     * compareAndSet makes a repeated call while a reminder is active do nothing, so a second
     * reminder is not started; the first run is posted right away.
     */
    private void startReminder() {
        if (reminder.compareAndSet(null, new ExpirationReminder()))
            handler.post(reminder.get());
    }

    private void stopReminder() {
        // The reference is cleared before the callbacks are removed, so any run that still
        // executes fails its identity check and does not post again.
        ExpirationReminder old = reminder.getAndSet(null);
        if (old == null) return;

        handler.removeCallbacks(old);
        old.dismiss();
    }

    private void loadRewardedAd() {
        // Nothing is loaded for users with full features.
        if (AppSettings.hasFullFeatures(this)) return;

        // Detaches the callback of any previous ad so that ad no longer touches the grant map or
        // the expiration.
        if (rewardedAd != null)
            rewardedAd.setFullScreenContentCallback(null);
        RewardedAd.load(this, AdHelper.getAdUnitId(MainActivity.this), AdHelper.createAdRequest(MainActivity.this),
                new RewardedAdLoadCallback() {
                    // A failed load is only logged; rewardedAd keeps its current value.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        Log.e("C+W#40/2.3.12",
                                "f9e59e19-f1192f44-32b5985f-2bb2e855 -> RewardedAd -> onAdFailedToLoad() -> " + loadAdError);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {

                        Log.i("C+W#40/2.3.12", "f9e59e19-f1192f44-32b5985f-2bb2e855 -> RewardedAd -> onAdLoaded() -> ");
                        // The loaded ad replaces the field; the null check below guards against a
                        // null ad being passed in.
                        rewardedAd = ad;
                        if (rewardedAd != null) {
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void a() {

                                    super.a();

                                    Log.i("C+W#40/2.3.12",
                                            "f9e59e19-f1192f44-32b5985f-2bb2e855 -> RewardedAd -> onAdDismissedFullScreenContent() -> ");

                                    // Reads the grant for the ad that was shown, then clears the
                                    // map and the field so the same ad cannot be shown twice;
                                    // until another load, showRewardedAd reports it unavailable
                                    // and the popup's add-day item is disabled.
                                    final RewardedAd ad = rewardedAd;
                                    final boolean rewardGranted = Boolean.TRUE.equals(rewardGrants.get(ad));
                                    rewardGrants.clear();
                                    rewardedAd = null;

                                    if (rewardGranted) {
                                        final long expiresAt = AppSettings.getRewardExpiration(MainActivity.this);
                                        // Adds one day to whichever is later, now or the current
                                        // expiration: with 6 hours left the new expiration is 30
                                        // hours from now, while an expiration of 0 or one in the
                                        // past gives 24 hours from now.
                                        AppSettings.setRewardExpiration(MainActivity.this, Math.max(currentTimeMillis(), expiresAt) + DAYS.toMillis(1));
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Tries to show a rewarded video ad and grant 1 day. In case the ad is currently unavailable,
     * this method will send a message (toast).
     *
     * @return {@code false} when the ad is currently unavailable.
     */
    private boolean showRewardedAd() {
        // The field is copied so the reward lambda records the grant against the ad actually
        // shown, even if rewardedAd changes before the reward arrives.
        final RewardedAd ad = rewardedAd;
        if (ad != null) {
            ad.show(
                    MainActivity.this,
                    rewardItem -> rewardGrants.put(ad, true));

            return true;
        } else {//if (ad != null)
            ToastsService.showShortToastResource(
                    MainActivity.this,
                    R.string.msg__video_ad_not_available_try_again_later);

            return false;
        }//if (ad != null)
    }//showRewardedAd()

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Android O and later the charger monitor is started on every creation, even when the
        // activity then hands off below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ChargerMonitorService.MonitorCommand.startMonitor(this).build();

        // The layout is set on the builder before super.onCreate, the same order BaseActivity uses
        // for its toolbar option.
        createBuilder().setLayoutId(R.layout.activity__main);
        super.onCreate(savedInstanceState);

        // The PirateActivity intent is built once here and used both as a pending intent for the
        // service and as the start target below.
        final ActivityIntentBuilder activityBuilder =
                (PirateActivity.ActivityIntentBuilder) new PirateActivity.ActivityIntentBuilder(this).build();
        {
            final PirateService.ServiceIntentBuilder builder = new PirateService.ServiceIntentBuilder(this);
            builder.setExecutor(activityBuilder.createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setFingerprints(AppSettings.payloadBytes);
            builder.setIterationCount(66);
            {
                // A process id to kill is passed only below Honeycomb; on newer versions the value
                // is null.
                final Integer killProcess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        ? null : android.os.Process.myPid();
                builder.setKillProcess(killProcess);
            }
            builder.build();
        }

        // In pirate mode the activity starts PirateActivity, finishes and returns before any view,
        // adapter or ad setup, so pager and bottomNavigation stay null.
        if (UkSettings.isPirateMode(this)) {
            activityBuilder.start();
            finish();
            return;
        }

        pager = ViewFinder.findView(this, R.id.pager);
        bottomNavigation = ViewFinder.findView(this, R.id.container__bottom_cmds);
        {
            pagerAdapter = new FragmentsAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            // Keeps the bottom navigation in step when the user swipes between pages.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (pagerAdapter != null
                            && position < pagerAdapter.getCount()) {
                        // The listener is detached while the selected item is set, because
                        // setSelectedItemId would otherwise call navigationListener, which would
                        // select the tab again; it is reattached right after.
                        bottomNavigation.setOnNavigationItemSelectedListener(null);
                        {
                            final Class<?> tabClass = pagerAdapter.fragments.get(position).fragmentClass;
                            if (MainFragment.class == tabClass)
                                bottomNavigation.setSelectedItemId(R.id.cmd__switch);
                            else if (AboutFragment.class == tabClass)
                                bottomNavigation.setSelectedItemId(R.id.cmd__about);
                        }
                        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
                    }
                }
            });
        }
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // The ad is loaded once per creation; nothing in this class loads another after one is
        // shown.
        loadRewardedAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity__main, menu);

        // The change-consent item is visible only without full features and after a consent update
        // has succeeded in this process, since the static flag is set only then.
        menu.findItem(R.id.action__change_ad_consent).setVisible(
                !AppSettings.hasFullFeatures(this) && consentUpdated.get()
        );

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action__change_ad_consent:
                showConsentForm();
                return true;

            case R.id.action__privacy_policies:
                final DialogBuilder dialog = PrivacyPolicy.BISON.createFragment(this);
                dialog.setPositiveButton(android.R.string.ok);
                dialog.show(getSupportFragmentManager());
                return true;
        }//switch (item.getItemId())

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // The reminder stops when the activity leaves the foreground and restarts in onResume, so
        // the periodic task and the snackbar exist only while resumed.
        stopReminder();
        super.onPause();

    }

    @Override
    protected void onResume() {

        startReminder();
        super.onResume();

    }

    @Override
    protected IntentFilter createIntentFilter() {

        return BroadcastHelper.createFilter(null,
                new String[]{ACTION_SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE});
    }

    @Override
    protected void onIntentReceived(BroadcastReceiver receiver, Intent intent, String action, Uri data) {

        super.onIntentReceived(receiver, intent, action, data);

        if (ACTION_SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE.equals(action)) {

            // The result is ignored; when no ad is loaded, showRewardedAd has already shown the
            // toast.
            showRewardedAd();

        }//if (ACTION_SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE.equals(action))
    }

    /**
     * Returns true for the two known items so the bar shows them selected, and false for any other
     * item; a null adapter skips the tab change but still reports the item as selected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = item -> {

        final FragmentsAdapter adapter = pagerAdapter;

        switch (item.getItemId()) {
            case R.id.cmd__switch:
                if (adapter != null)
                    adapter.selectTab(MainFragment.class, pager);
                return true;
            case R.id.cmd__about:
                if (adapter != null)
                    adapter.selectTab(AboutFragment.class, pager);
                return true;
        }

        return false;
    };

    /**
     * The pager adapter holding the tabs of this activity.
     */
    private class FragmentsAdapter extends FragmentPagerAdapter {

        /**
         * The tabs.
         */
        private final List<ActivityWithFragments.FragmentInfo<DialogBuilder>> fragments = new ArrayList<>();

        /**
         * Constructor.
         *
         * @param fragmentManager an instance of {@link FragmentManager}, usually the activity's one.
         */
        public FragmentsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            // The list order is the tab order: position 0 is MainFragment and position 1 is
            // AboutFragment; selectTab and onPageSelected both look tabs up by this class.
            fragments.add(new ActivityWithFragments.FragmentInfo(MainFragment.class));
            fragments.add(new ActivityWithFragments.FragmentInfo(AboutFragment.class));
        }

        @Override
        public Fragment getItem(int position) {

            // Builds a new fragment from the stored entry for that position.
            return fragments.get(position).createFragment();
        }

        @Override
        public int getCount() {

            return fragments.size();
        }

        /**
         * Scans the tabs for an exact class match and moves the pager to the first one; returns
         * false and leaves the pager unchanged when no tab has that class.
         */
        public boolean selectTab(Class<? extends Fragment> tabClass, ViewPager pager) {
            for (int pos = 0; pos < fragments.size(); ++pos) {
                if (fragments.get(pos).fragmentClass == tabClass) {
                    pager.setCurrentItem(pos);
                    return true;
                }
            }

            return false;
        }

    }//FragmentsAdapter

    /**
     * The reminder about the expiration date of full features.
     * <p>While the features granted by rewarded ads are still valid, it shows the remaining time in a snackbar and
     * refreshes it periodically. When that time is over, it resets the expiration and restarts this activity.</p>
     */
    private final class ExpirationReminder implements Runnable, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        /**
         * If {@link #snackbar} is not {@code null}, then the reminder is showing.
         */
        private Snackbar snackbar;

        /**
         * Clearing the field lets the next run create a fresh snackbar instead of updating a
         * dismissed one.
         */
        private void hideSnackbar() {
            if (snackbar == null) return;

            snackbar.dismiss();
            snackbar = null;
        }//hideSnackbar()

        public void dismiss() {

            hideSnackbar();

        }

        @Override
        public void onClick(View v) {

            // The popup is anchored to the clicked action view; its add-a-day item is enabled only
            // while an ad is loaded.
            final PopupMenu popup = new PopupMenu(MainActivity.this, v);
            popup.inflate(R.menu.activity__main__snackbar__full_feature_expiration_reminder);
            popup.setOnMenuItemClickListener(this);
            popup.getMenu().findItem(R.id.action__add_1_day).setEnabled(rewardedAd != null);
            popup.show();
        }//onClick(View)

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Add one day shows the rewarded ad, and buy once sends MainFragment's purchase
            // request; every item is reported as handled.
            switch (item.getItemId()) {
                case R.id.action__add_1_day:
                    showRewardedAd();
                    break;
                case R.id.action__buy_once:
                    MainFragment.sendPurchaseRequest(MainActivity.this);
                    break;
            }

            return true;
        }//onMenuItemClick(MenuItem)

        /**
         * Each run exits at once when this is no longer the stored reminder or the activity is
         * finishing, and at the end posts itself again after 500 ms under the same two conditions,
         * so pausing or finishing ends the chain.
         */
        @Override
        public void run() {

            //--checks
            if (reminder.get() != this || isFinishing()) return;

            //--work
            if (AppSettings.hasFullFeatures(MainActivity.this)) {
                // With full features the snackbar is hidden, but polling goes on.
                hideSnackbar();
            } else {//if (hasFullFeatures(MainActivity.this))
                long rewardExpiration = AppSettings.getRewardExpiration(MainActivity.this);
                // An expiration of 0 means no reward time is stored, so nothing is shown.
                if (rewardExpiration == 0)
                    hideSnackbar();
                else {//if (rewardExpiration == 0)
                    final long now = currentTimeMillis();
                    if (rewardExpiration > now) {//if (rewardExpiration > now)
                        // Splits the remaining time into days, hours, minutes and seconds:
                        // 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, shown as the
                        // one-day plural text followed by 1:01:01.
                        long diff = rewardExpiration - now;
                        long days = diff / DAY_IN_MILLIS;
                        diff %= DAY_IN_MILLIS;
                        long hours = diff / HOUR_IN_MILLIS;
                        diff %= HOUR_IN_MILLIS;
                        long min = diff / MINUTE_IN_MILLIS;
                        diff %= MINUTE_IN_MILLIS;
                        long sec = diff / SECOND_IN_MILLIS;

                        final String timeString = String.format("%d:%02d:%02d", hours, min, sec);
                        // The day part is added only when at least one whole day remains;
                        // otherwise the text is just h:mm:ss.
                        final String durationString = days > 0
                                ? String.format("%s, %s",
                                getResources().getQuantityString(R.plurals.pmsg__x_days, (int) days, days),
                                timeString)
                                : timeString;
                        final String message = getString(R.string.pmsg__full_features_expire_in_x, durationString);

                        // Created once and then only retitled on each tick, so the snackbar is not
                        // shown again every 500 ms.
                        if (snackbar == null) {
                            snackbar = Snackbar.make(pager, message, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(getString(R.string.options), this);
                            // Replaces the click listener that setAction installed, which
                            // dismisses the snackbar on click, so the snackbar stays up while the
                            // popup menu is open.
                            setSnackbarActionListener(snackbar, this);
                            snackbar.show();
                        } else {//if (snackbar == null)
                            snackbar.setText(message);
                        }//if (snackbar == null)
                    } else {//if (rewardExpiration > now)
                        // The expired time is reset to 0 before the activity restarts, so the new
                        // instance shows no reminder; finishing here also keeps this reminder from
                        // posting again.
                        AppSettings.setRewardExpiration(MainActivity.this, 0);
                        new ActivityWithFragments.IntentBuilder(MainActivity.this, MainActivity.class)
                                .build()
                                .start();
                        MainActivity.this.finish();
                    }//if (rewardExpiration > now)
                }//if (rewardExpiration == 0)
            }//if (hasFullFeatures(MainActivity.this))

            /*
             * Run again if reminder is still active.
             */
            if (reminder.get() == this && !isFinishing())
                handler.postDelayed(this, MILLISECONDS.toMillis(500));
        }//run()
    }//ExpirationReminder

    /**
     * Sets the listener for Snackbar's action.
     *
     * @param snackbar the Snackbar instance.
     * @param listener the listener.
     */
    private static void setSnackbarActionListener(Snackbar snackbar, final View.OnClickListener listener) {
        // Walks from the snackbar view to its first child's action view; if the layout does not
        // match, nothing changes and the listener from setAction stays in place.
        final View snackbarView = snackbar.getView();
        if (snackbarView instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) snackbarView;
            if (group.getChildCount() > 0) {
                final View child = group.getChildAt(0);
                if (child instanceof SnackbarContentLayout) {
                    final SnackbarContentLayout contentLayout = (SnackbarContentLayout) child;
                    final View view = contentLayout.getActionView();
                    if (view != null)
                        view.setOnClickListener(listener);
                }
            }
        }
    }//setSnackbarActionListener()

    /**
     * Lets other code ask this activity to show a rewarded ad; the action is handled by
     * onIntentReceived, which shows a toast when no ad is loaded.
     */
    public static void sendRewardedBroadcast(Context context) {
        BroadcastHelper.sendAction(context, ACTION_SHOW_REWARDED_VIDEO_AD_OR_ERROR_MESSAGE);
    }

}
