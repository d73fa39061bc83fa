/*
 * A TextView that shows the upper-cased title of the page nearest an attached ViewPager's scroll
 * position, fading the text out over the first half of a swipe and back in over the second half.
 * setViewPager moves a single page-change listener from the previous pager to the new one and
 * applies the current page at full opacity. Each scroll or selection callback then recomputes the
 * alpha and the title, ignoring positions outside the adapter's range.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

@Keep
public final class ViewPagerTitleIndicator extends TextView {

    private ViewPager pager;
    /**
     * The alpha last written into the text color. -1 is never a computed value, so the first
     * update always sets the color.
     */
    private int lastAlpha = -1;

    private final PageChangeListener pagerOnPageChangeListener = new PageChangeListener();

    @Keep
    public ViewPagerTitleIndicator(Context context) {
        super(context);
        init(null);
    }

    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @TargetApi(21)
    @Keep
    public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
    }

    public void setViewPager(ViewPager pager) {
        final ViewPager oldPager = this.pager;
        if (oldPager != null) {
            oldPager.removeOnPageChangeListener(pagerOnPageChangeListener);
        }
        this.pager = pager;
        if (this.pager == null) {
            return;
        }
        this.pager.addOnPageChangeListener(pagerOnPageChangeListener);
        pagerOnPageChangeListener.updateTitleAlpha(this.pager.getCurrentItem(), 0);

    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            updateTitleAlpha(position, 0);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            updateTitleAlpha(position, positionOffset);
        }

        private void updateTitleAlpha(int position, float positionOffset) {
            if (position < 0 || pager == null) {
                return;
            }
            PagerAdapter adapter = pager.getAdapter();
            if (adapter == null || position >= adapter.getCount()) {
                return;
            }
            // Alpha falls linearly from 255 at offset 0 to 0 at offset 0.5, then rises back toward
            // 255 as the offset nears 1. For example, offsets 0.25 and 0.75 both give 128.
            float half = 0.5f;
            int alpha;
            if (positionOffset <= half) {
                alpha = Math.round(255f * (1.0f - positionOffset / half));
            } else {
                alpha = Math.round(255f * ((positionOffset - half) / half));
            }
            // An unchanged alpha leaves the text color as it is; the title is still updated, as a
            // jump to another page keeps the alpha.
            if (lastAlpha != alpha) {
                lastAlpha = alpha;

                int color = getCurrentTextColor();
                // Only the alpha changes; the red, green and blue of the current text color are
                // kept.
                setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            }

            if (adapter != null) {
                // Rounding switches the title at offset 0.5, where the alpha is 0, so the change
                // is not seen; for example, position 2 with offset 0.6 shows page 3's title.
                // Upper-casing follows the device's default locale.
                CharSequence title = adapter.getPageTitle(Math.round(position + positionOffset));
                String tx = title == null ? null : title.toString().toUpperCase(Locale.getDefault());
                setText(tx);
            }
        }
    }
}
