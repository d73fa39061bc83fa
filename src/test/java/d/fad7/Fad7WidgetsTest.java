/*
 * Tests these widgets in isolation: LoadingView trading places with a partner view, the title and
 * dot indicators following a ViewPager, DrawerLayoutEx with views registered as sub-scrollable,
 * and PeoplePushupBehaviour moving a view above a snackbar. Views are built in code with a themed
 * context and laid out by hand at exact sizes, so widths can be checked in pixels. Dot widths are
 * worked out in dp and converted with the display density. Page titles come from a small adapter
 * that makes one blank view per page.
 */
package d.fad7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import d.fad7.widgets.DrawerLayoutEx;
import d.fad7.widgets.LoadingView;
import d.fad7.widgets.ViewPagerIndicator;
import d.fad7.widgets.ViewPagerTitleIndicator;
import d.ppb.PeoplePushupBehaviour;
import haibison.chargepluswifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Fad7WidgetsTest {

    /**
     * Every widget in these tests is built with the app theme applied.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * EXACTLY specs force the given size, and layout then places the view at the origin.
     * Wrap-content children get their measured size inside it.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Each page is a bare View added to the container and returned as its own key, which is why
     * isViewFromObject compares by identity. Titles read "page 0", "page 1" and so on.
     */
    private static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = new View(container.getContext());
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "page " + position;
            }
        };
    }

    @Test
    public void loadingViewTakesItsPartnersPlace() {
        FrameLayout parent = new FrameLayout(context);
        View partner = new View(context);
        partner.setId(View.generateViewId());
        LoadingView loading = new LoadingView(context);
        parent.addView(partner);
        parent.addView(loading);
        // The partner is looked up by id, so it gets a generated one and sits in the same parent.
        loading.setPartnerView(partner.getId());

        // Showing text hides both the partner and the progress bar.
        loading.showTextView("empty");
        assertEquals(View.GONE, partner.getVisibility());
        assertEquals(View.GONE, loading.getProgressBar().getVisibility());
        assertEquals("empty", loading.getTextView().getText().toString());

        // Passing a max and a progress makes the bar determinate: 150 of 200.
        loading.showProgressBar(200, 150);
        assertFalse(loading.getProgressBar().isIndeterminate());
        assertEquals(200, loading.getProgressBar().getMax());
        assertEquals(150, loading.getProgressBar().getProgress());

        // hide() hands the space back to the partner.
        loading.hide();
        assertEquals(View.VISIBLE, partner.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void indicatorsFollowThePager() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(pages(3));
        ViewPagerTitleIndicator title = new ViewPagerTitleIndicator(context);
        title.setViewPager(pager);
        ViewPagerIndicator dots = new ViewPagerIndicator(context);
        dots.setViewPager(pager);
        // The indicator shows the adapter's title in upper case.
        assertEquals("PAGE 0", title.getText().toString());

        // Two thirds of the way to the next page: its title shows, fading in
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        pager.beginFakeDrag();
        // A negative drag moves the content left, towards page 1.
        pager.fakeDragBy(-200);
        assertEquals("PAGE 1", title.getText().toString());
        // Shifting the colour right by 24 leaves only its alpha byte. A value below 255 means the
        // title is still partly transparent.
        assertTrue(title.getCurrentTextColor() >>> 24 < 255);
        // 3 circles of radius 4dp and 2 dividers of 8dp
        dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(40 * density), dots.getMeasuredWidth());
    }

    @Test
    public void titleFollowsAJumpToAnotherPage() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(pages(3));
        ViewPagerTitleIndicator title = new ViewPagerTitleIndicator(context);
        title.setViewPager(pager);
        // A jump without smooth scrolling still updates the title.
        pager.setCurrentItem(2, false);
        assertEquals("PAGE 2", title.getText().toString());
    }

    /** A wrap-content indicator, laid out once with no pages. */
    private ViewPagerIndicator dotsWithNoPages(FrameLayout parent) {
        ViewPagerIndicator dots = new ViewPagerIndicator(context);
        // -2 is WRAP_CONTENT, so with no pager the indicator measures to zero width.
        parent.addView(dots, new FrameLayout.LayoutParams(-2, -2));
        layout(parent, 400, 400);
        assertEquals(0, dots.getWidth());
        return dots;
    }

    @Test
    public void dotsGrowWhenThePagerGetsItsAdapter() {
        FrameLayout parent = new FrameLayout(context);
        ViewPagerIndicator dots = dotsWithNoPages(parent);
        ViewPager pager = new ViewPager(context);
        // The pager has no adapter yet, so the layout right after still shows no dots.
        dots.setViewPager(pager);
        layout(parent, 400, 400);
        // Setting the adapter later must make the indicator grow on the next layout, to 40dp for
        // three pages.
        pager.setAdapter(pages(3));
        layout(parent, 400, 400);
        assertEquals(Math.round(40 * context.getResources().getDisplayMetrics().density), dots.getWidth());
    }

    @Test
    public void dotsGrowWhenAPagerIsAttached() {
        FrameLayout parent = new FrameLayout(context);
        ViewPagerIndicator dots = dotsWithNoPages(parent);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(pages(2));
        // Here the pager already has two pages when attached: 2 × 8dp + 8dp is 24dp.
        dots.setViewPager(pager);
        layout(parent, 400, 400);
        // 2 circles of radius 4dp and 1 divider of 8dp
        assertEquals(Math.round(24 * context.getResources().getDisplayMetrics().density), dots.getWidth());
    }

    @Test
    public void drawerLayoutExLetsSubScrollableViewsScrollWhileOpen() {
        // An array lets the anonymous parent record whether any child ever asked it not to
        // intercept. The OR keeps a true value once seen.
        final boolean[] disallowed = {false};
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed[0] |= disallow;
            }
        };
        DrawerLayoutEx drawerLayout = new DrawerLayoutEx(context);
        View content = new View(context);
        View drawer = new View(context);
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(-1, -1));
        // A 200 px drawer at the start edge, over a full-size content view.
        drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(200, -1, Gravity.START));
        parent.addView(drawerLayout);
        // Registers the drawer view with addSubScrollableViews. Once the drawer is open, a touch
        // on that view makes the layout ask its parent not to intercept.
        drawerLayout.addSubScrollableViews(drawer);
        layout(parent, 400, 400);

        // A touch at (50, 50) falls inside the drawer's 200 px band.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                              MotionEvent.ACTION_DOWN, 50, 50, 0);
        drawerLayout.onInterceptTouchEvent(down);
        // With the drawer closed, the layout leaves the parent free to intercept.
        assertFalse(disallowed[0]);

        // Opened without animation and then laid out, so the drawer is in place before the same
        // touch is replayed.
        drawerLayout.openDrawer(drawer, false);
        layout(parent, 400, 400);
        drawerLayout.onInterceptTouchEvent(down);
        assertTrue(disallowed[0]);
    }

    @Test
    public void peoplePushupBehaviourMovesItsChildAboveASnackbar() {
        CoordinatorLayout parent = new CoordinatorLayout(context);
        View child = new View(context);
        Snackbar.SnackbarLayout snackbar = new Snackbar.SnackbarLayout(context);
        // A snackbar laid out 48 px tall gives the height that the behaviour reacts to.
        snackbar.layout(0, 0, 300, 48);
        PeoplePushupBehaviour behaviour = new PeoplePushupBehaviour();
        assertTrue(behaviour.layoutDependsOn(parent, child, snackbar));

        behaviour.onDependentViewChanged(parent, child, snackbar);
        // The child moves up by the snackbar's full height and gains the same amount of top
        // padding.
        assertEquals(-48f, child.getTranslationY(), 0f);
        assertEquals(48, child.getPaddingTop());

        behaviour.onDependentViewRemoved(parent, child, snackbar);
        // Removing the snackbar takes the padding away again.
        assertEquals(0, child.getPaddingTop());
    }
}
