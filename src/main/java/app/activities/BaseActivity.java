/*
 * Base activity that, on the main screen of users without full features, asks the Consent SDK for
 * the ad-consent status on each creation. A personalized or non-personalized answer is stored in
 * AppSettings, while an unknown status opens the consent form. A static flag records that an
 * update arrived, and MainActivity reads it to show its consent menu item.
 */
package app.activities;

import android.os.Bundle;
import android.util.Log;

import app.prefs.AppSettings;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import commons.ads.BaseAdHelper;

import app.fragments.ActivityWithFragments;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("WeakerAccess")
public class BaseActivity extends ActivityWithFragments {

    /**
     * Static, so it is shared by every instance in the process; it is only ever set to true, so
     * later activity instances still see an earlier successful update.
     */
    protected static final AtomicBoolean consentUpdated = new AtomicBoolean(false);

    private void requestConsent() {
        // Runs only for MainActivity and only while full features are off; otherwise no request is
        // made.
        if (getClass() == MainActivity.class && !AppSettings.hasFullFeatures(this)) {
            final ConsentInformation info = ConsentInformation.getInstance(this);

            // Add test devices.
            for (final String deviceId : BaseAdHelper.testDeviceIds)
                info.addTestDevice(deviceId);

            info.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    Log.d("C+W#40/2.3.12",
                            String.valueOf(BaseActivity.this.getClass()) + "#onConsentInfoUpdated() -> " + consentStatus);

                    // The flag is set before invalidateOptionsMenu so the rebuilt menu sees it and
                    // can show the change-consent item.
                    consentUpdated.set(true);
                    invalidateOptionsMenu();

                    // Only PERSONALIZED and NON_PERSONALIZED are stored here; UNKNOWN opens the
                    // form, whose close callback stores the user's choice instead.
                    switch (consentStatus) {
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            AppSettings.ConsentStore.setConsentStatus(BaseActivity.this, consentStatus);
                            break;
                        case UNKNOWN:
                            showConsentForm();
                            break;
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {

                    Log.d("C+W#40/2.3.12",
                            String.valueOf(BaseActivity.this.getClass()) + "#onFailedToUpdateConsentInfo() -> " + s);

                }
            });
        }
    }//requestConsent()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to using the toolbar as action bar unless the launching intent carries this
        // extra; the builder is set before super.onCreate.
        if (!getIntent().hasExtra("1ef8a5d1-af21271a-db076f0b-e747e2e7.ActivityWithFragments.use_toolbar_as_action_bar"))
            createBuilder().setUseToolbarAsActionBar(true);

        super.onCreate(savedInstanceState);

        requestConsent();
    }

    /**
     * Shows consent form to collect user consent for Ad service.
     */
    protected final void showConsentForm() {
        // Users with full features never see the form.
        if (AppSettings.hasFullFeatures(this)) return;

        URL url;
        try {
            url = new URL("https://developer.example/policies/privacy.html");
        } catch (MalformedURLException e) {
            Log.e("C+W#40/2.3.12", e.getMessage(), e);
            return;
        }

        // The listener needs the form, which is only built after the listener, so the form is
        // passed through this holder and filled just before load starts.
        final AtomicReference<ConsentForm> formRef = new AtomicReference<>();
        final ConsentForm.Builder builder = new ConsentForm.Builder(this, url);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {

                Log.d("C+W#40/2.3.12", String.valueOf(BaseActivity.this.getClass()) + "#onConsentFormLoaded()");

                // The form may finish loading after the activity starts closing or after full
                // features are granted, so both are checked again before showing.
                if (!isFinishing() && !AppSettings.hasFullFeatures(BaseActivity.this)) formRef.get().show();
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                AppSettings.ConsentStore.setConsentStatus(BaseActivity.this, consentStatus);
            }

            @Override
            public void onConsentFormError(String s) {

                Log.e("C+W#40/2.3.12", "BaseActivity#onConsentFormError() -> " + s);
            }

            @Override
            public void onConsentFormOpened() {
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();

        formRef.set(builder.build());
        formRef.get().load();
    }//showConsentForm()

}
