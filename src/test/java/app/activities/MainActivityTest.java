/*
 * Starts MainActivity and checks that the pager and the bottom navigation follow each other both
 * ways: selecting the about item moves the pager to page 1, and moving the pager to page 0 selects
 * the switch item. It also checks that the activity has an action bar.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import haibison.chargepluswifi.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenKeepsPagerAndBottomNavigationInStep() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Idled so posted setup work, such as the pager adapter, is done before views are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView nav = activity.findViewById(R.id.container__bottom_cmds);
        assertEquals(2, pager.getAdapter().getCount());
        nav.setSelectedItemId(R.id.cmd__about);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(R.id.cmd__switch, nav.getSelectedItemId());
        assertNotNull(activity.getSupportActionBar());
    }
}
