/*
 * Checks that BaseAdHelper.buildRequest applies the given builder customizer to the ad request,
 * that a null customizer adds no AdMob extras, and that the test application is not in test mode.
 */
package commons.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAdHelperTest {

    @Test
    public void customizerShapesTheRequestAndReleaseBuildsAreNotTestMode() {
        Bundle extras = new Bundle();
        // Any key and value would do; the test only checks that they survive into the built
        // request.
        extras.putString("npa", "1");
        AdRequest request = BaseAdHelper.buildRequest(builder -> builder.addNetworkExtrasBundle(AdMobAdapter.class, extras));
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(BaseAdHelper.buildRequest(null).getNetworkExtrasBundle(AdMobAdapter.class));
        assertFalse(BaseAdHelper.isTestMode(RuntimeEnvironment.getApplication()));
    }

}
