/*
 * Robolectric tests of how MainActivity starts with respect to the pirate check. Normally it
 * starts PirateService with fingerprints, an iteration count and a PendingIntent aimed at
 * PirateActivity, and it keeps running. Once UkSettings holds pirate mode, it opens PirateActivity
 * and finishes at once. The helper reads the application's record of started services to find the
 * service intent.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import pirate.PirateActivity;
import pirate.PirateService;
import pirate.UkSettings;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Pops started-service intents until one targets PirateService, discarding the others on the
     * way, and returns null if none was started. Because it consumes the queue, a second call
     * would not see the same intent again.
     */
    private Intent startedPirateService() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; )
            if (i.getComponent() != null && PirateService.class.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    @Test
    public void mainActivityStartsTheSignatureCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent check = startedPirateService();
        assertNotNull(check);
        assertNotNull(check.getSerializableExtra(PirateService.EXTRA_FINGERPRINTS));
        // A default of 0 makes a missing extra fail the assertion instead of slipping through.
        assertEquals(66, check.getIntExtra(PirateService.EXTRA_FINGERPRINTS_ITERATION_COUNT, 0));
        // The executor is the PendingIntent handed to the service; its saved intent is what shows
        // that it points at PirateActivity.
        PendingIntent executor = check.getParcelableExtra(PirateService.EXTRA_EXECUTOR);
        assertEquals(PirateActivity.class.getName(),
                Shadows.shadowOf(executor).getSavedIntent().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void inPirateModeMainActivityOpensPirateActivityAndFinishes() {
        // The settings are encrypted with the signing certificate, which a device always has; the
        // host gets one of the test's own. No real key is involved.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        // Pirate mode is stored before the activity is built, so the setup below already reads it.
        UkSettings.setPirateMode(context, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        // The activity that was opened is read from the shadow's record of started activities.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PirateActivity.class.getName(), started.getComponent().getClassName());
    }
}
