package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.activities.MainActivity;
import app.prefs.AppSettings;
import d.wls.JobDispatcherService;
import haibison.chargepluswifi.R;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Test
    public void switchFlipsSettingImageFlipperAndDispatchesMonitor() {
        final Application app = RuntimeEnvironment.getApplication();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        final ImageView image = activity.findViewById(R.id.image__app_switch);
        final ViewFlipper flipper = activity.findViewById(R.id.flipper__settings);
        final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertFalse(AppSettings.isEnabled(app));
        assertEquals(1, flipper.getDisplayedChild());

        for (final boolean on : new boolean[]{true, false}) {
            scheduler.cancelAll();
            image.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(on, AppSettings.isEnabled(app));
            assertEquals(on ? 0 : 1, flipper.getDisplayedChild());
            assertEquals(on ? R.drawable.ic__app_switch__on : R.drawable.ic__app_switch__off,
                    shadowOf(image.getDrawable()).getCreatedFromResId());
            final JobInfo job = scheduler.getAllPendingJobs().get(0);
            assertEquals(JobDispatcherService.class.getName(), job.getService().getClassName());
        }
    }
}
