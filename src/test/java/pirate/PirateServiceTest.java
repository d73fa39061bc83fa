/*
 * Robolectric tests of PirateService and PirateActivity. setUp gives the host package a fixed test
 * certificate. runService builds a launch intent that carries an executor PendingIntent for
 * PirateActivity, the expected certificate fingerprints, an iteration count and the components to
 * manage, then runs the handler directly. A fingerprint that does not match turns pirate mode on,
 * disables CPOExecutor and starts PirateActivity. The matching fingerprint, hashed with the same
 * algorithm and iteration count, leaves all three untouched.
 */
package pirate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.Spanned;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.crypto.AesCipher;
import provider.services.CPOExecutor;

@RunWith(RobolectricTestRunner.class)
public class PirateServiceTest {

    private static final byte[] CERTIFICATE = {1, 2, 3, 4};

    private Context context;
    private ComponentName managed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        managed = new ComponentName(context, CPOExecutor.class);
        // The host gets a signing certificate of the test's own; no real key is involved.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(CERTIFICATE)};
    }

    private void runService(byte[] fingerprint) {
        PirateService.ServiceIntentBuilder builder = new PirateService.ServiceIntentBuilder(context)
                .setExecutor(new PirateActivity.ActivityIntentBuilder(context)
                        .createPendingIntent(0, PendingIntent.FLAG_IMMUTABLE))
                .setFingerprints(new byte[][]{fingerprint})
                .setIterationCount(66);
        ArrayList<Class<?>> components = new ArrayList<>();
        components.add(CPOExecutor.class);
        builder.getIntent().putExtra(PirateService.EXTRA_MANAGED_COMPONENTS, components);
        Intent intent = builder.getLaunchIntent();
        // Calling onHandleIntent directly runs the check synchronously on the test thread, so the
        // asserts can follow it at once.
        Robolectric.buildService(PirateService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void foreignFingerprintsTurnOnPirateMode() {
        // An array of SHA-512's digest length, 64 bytes, that is not the test certificate's
        // fingerprint.
        runService(new byte[64]);

        assertTrue(UkSettings.isPirateMode(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(managed));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PirateActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void ownFingerprintPassesInTheTestsSetup() throws Exception {
        // The expected fingerprint is the SHA-512 hash of the test certificate, iterated 66 times
        // to match setIterationCount(66).
        runService(AesCipher.hashBytes("SHA-512", CERTIFICATE, 66));

        assertFalse(UkSettings.isPirateMode(context));
        // The managed component keeps its default state, because nothing disabled it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                context.getPackageManager().getComponentEnabledSetting(managed));
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pirateActivityShowsItsHtmlMessage() {
        PirateActivity activity = Robolectric.buildActivity(PirateActivity.class).setup().get();
        TextView info = activity.findViewById(IdResources.uk_633e9b67__text__info);

        // The text is Spanned, so it was parsed as HTML, and the line break reads as "\n" in the
        // plain string.
        assertTrue(info.getText() instanceof Spanned);
        assertEquals("This copy of the app is not genuine.\nPlease install the app from its official store page.",
                info.getText().toString());
    }
}
