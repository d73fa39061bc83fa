/*
 * Extends DrawerLayout so that, while any drawer is open, a touch landing on a registered
 * scrollable view asks the layout not to intercept it, so that view can take the gesture instead
 * of the drawer. A drawer listener added in every constructor keeps a count of open drawers.
 * onInterceptTouchEvent checks that count and the registered views, then always returns
 * DrawerLayout's own decision.
 */
package d.fad7.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public final class DrawerLayoutEx extends DrawerLayout {

    /**
     * Number of drawers currently open, raised on each open callback and lowered on each close.
     * With two drawers it can reach 2, and any value above 0 means at least one is open.
     */
    private final AtomicInteger drawerOpenedCount = new AtomicInteger(0);
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            drawerOpenedCount.incrementAndGet();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            drawerOpenedCount.decrementAndGet();
        }
    };
    private Set<View> subScrollableViews;

    @Keep
    public DrawerLayoutEx(Context context) {
        super(context);
        init();
    }

    @Keep
    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Keep
    public DrawerLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addDrawerListener(drawerListener);
    }

    /**
     * Creates the set on first use. A view added twice is kept once, and a call with no arguments
     * still creates an empty set.
     */
    public void addSubScrollableViews(View... views) {
        if (subScrollableViews == null) {
            subScrollableViews = new HashSet<View>();
        }
        for (View view : views) {
            subScrollableViews.add(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawerOpenedCount.get() > 0 && null != subScrollableViews && !subScrollableViews.isEmpty()) {
            Rect rect = new Rect();
            for (View view : subScrollableViews) {
                // getHitRect gives the view's bounds in its parent's coordinates, and these are
                // compared with the event's coordinates in this layout.
                view.getHitRect(rect);
                if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                    requestDisallowInterceptTouchEvent(true);
                    break;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
