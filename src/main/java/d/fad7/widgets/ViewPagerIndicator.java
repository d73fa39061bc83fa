/*
 * Draws a row of dots, one for each page of an attached ViewPager's adapter, with the current page
 * filled and the others outlined. setViewPager registers a page-change listener that stores the
 * scroll position as a fractional page, so during a swipe the two dots around it cross-fade
 * between filled and outlined. It also registers an adapter-change listener that remeasures the
 * view when the adapter is replaced. The size comes from the page count, radius, divider and
 * padding, and the colors and sizes come from resources, which layout attributes can override.
 */
package d.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragments.R;

import app.provider.codes.ResourceUtils;

@Keep
public final class ViewPagerIndicator extends View {

    private ViewPager viewPager;

    private int   borderColor;
    private int   solidColor;
    private float borderSize;
    private float circleRadius;
    private float dividerSize;

    /**
     * The fractional page being shown, such as 1.3 while scrolling from page 1 toward page 2. It
     * starts at -1 until a pager is attached.
     */
    private float  selectedPage = -1;
    private Paint  paint;

    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // positionOffset lies in [0, 1), so position 1 with offset 0.3 gives 1.3.
            setSelectedPage(position + positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            setSelectedPage(position);
        }
    };
    private final ViewPager.OnAdapterChangeListener viewPagerOnAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            setSelectedPage(viewPager.getCurrentItem());
            // The page count sets the size, so the view is measured again.
            requestLayout();
        }
    };

    @Keep
    public ViewPagerIndicator(Context context) {
        super(context);
        init(context, null);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Keep
    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Returns 0 when there is no pager or no adapter, and the view then draws nothing and measures
     * to its padding alone.
     */
    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Resource values are loaded first as defaults. When the view comes from XML, each attribute
     * that is present replaces its default, and the radius is read from android:radius.
     */
    private void init(Context context, AttributeSet attrs) {
        borderColor = ResourceUtils.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__border_color);
        solidColor = ResourceUtils.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__solid_color);
        borderSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__border_size);
        circleRadius = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__radius);
        dividerSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__divider_size);
        if (attrs == null) {
            return;
        }
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__ViewPagerIndicator);

        borderColor = ta.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_color, borderColor);
        solidColor = ta.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__solid_color, solidColor);
        borderSize = ta.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_size, borderSize);
        circleRadius = ta.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_android_radius, circleRadius);
        dividerSize = ta.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__divider_size, dividerSize);
        ta.recycle();
    }

    /**
     * EXACTLY uses the given size, AT_MOST the smaller of the content height and the limit, and
     * UNSPECIFIED the content height. measureWidth follows the same rules.
     */
    private int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int heightSize = View.MeasureSpec.getSize(measureSpec);

        int result;
        if (mode == View.MeasureSpec.EXACTLY) {
            result = heightSize;
        } else {
            int minHeight = measureMinHeight();
            if (mode == View.MeasureSpec.AT_MOST) {
                result = Math.min(minHeight, heightSize);
            } else {
                result = minHeight;
            }
        }
        return result;
    }

    private int measureMinHeight() {
        int result = getPaddingTop() + getPaddingBottom();
        int count = getPageCount();
        if (count > 0) {
            result += (int) (2 * circleRadius);
        }
        return result;
    }

    /**
     * Content width is the padding plus one diameter per dot and one divider between each pair,
     * truncated to int. For example, radius 4, divider 6 and 3 pages give 2*4*3 + 6*2 = 36 pixels
     * plus padding. From API 17 the larger of left and start padding is used, and likewise the
     * larger of right and end.
     */
    private int measureMinWidth() {

        int pl, pr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            pl = Math.max(getPaddingLeft(), getPaddingStart());
            pr = Math.max(getPaddingRight(), getPaddingEnd());
        } else {
            pl = getPaddingLeft();
            pr = getPaddingRight();
        }

        int result = pl + pr;
        int count = getPageCount();
        if (count > 0) {
            result += (int) (circleRadius * 2 * count + dividerSize * (count - 1));
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int widthSize = View.MeasureSpec.getSize(measureSpec);

        int result;
        if (mode == View.MeasureSpec.EXACTLY) {
            result = widthSize;
        } else {
            int minWidth = measureMinWidth();
            if (mode == View.MeasureSpec.AT_MOST) {
                result = Math.min(minWidth, widthSize);
            } else {
                result = minWidth;
            }
        }
        return result;
    }

    private void setSelectedPage(float page) {
        // Out-of-range values fall back to 0, and so does every value when the adapter is empty.
        // The redraw then picks up the new page.
        selectedPage = page >= 0 && page < getPageCount() ? page : 0;
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        float activePage = selectedPage;

        float cx, cy;

        // The first dot's centre sits one radius in from the left padding and one radius below the
        // top padding, matching the sizes used in measurement.
        cx = circleRadius + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Math.max(getPaddingLeft(), getPaddingStart()) : getPaddingLeft());
        cy = circleRadius + getPaddingTop();

        if (paint == null) {
            paint = new TextPaint();
        }
        // reset clears the style and alpha left from the previous dot or frame before the shared
        // settings are applied again.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderSize);

        for (int i = 0; i < count; i++) {
            // Exact float equality holds only when no scroll is in progress; for example,
            // selectedPage 2.0 fills dot 2 with the full color.
            if (activePage == i) {
                paint.setColor(solidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, circleRadius, paint);
            } else {
                float interpolation = Math.abs(activePage - i);
                // Dots within one page of the position are blended. At 1.3, dot 1 gets 0.7 of the
                // fill color's alpha and 0.3 of the border's, and dot 2 gets 0.3 and 0.7. setAlpha
                // comes after setColor because setColor also replaces the alpha.
                if (interpolation < 1) {
                    paint.setColor(solidColor);
                    paint.setAlpha((int) ((1 - interpolation) * Color.alpha(solidColor)));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, circleRadius, paint);

                    paint.setColor(borderColor);
                    paint.setAlpha((int) (interpolation * Color.alpha(borderColor)));
                    paint.setStyle(Paint.Style.STROKE);
                    // The stroke is centred on the path, so a radius of circleRadius - borderSize
                    // keeps the outline inside the outer edge of a full-size circle.
                    canvas.drawCircle(cx, cy, circleRadius - borderSize, paint);

                } else {
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cx, cy, circleRadius - borderSize, paint);
                }
            }
            // Advances by one diameter plus the divider, the same spacing that measureMinWidth
            // counts.
            cx += 2 * circleRadius + dividerSize;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Removes the listeners from the previous pager so it stops updating this view, then adds them
     * to the new one and syncs the selected page at once. The view is remeasured and redrawn
     * because the page count may differ. Passing null detaches the view, which then draws nothing.
     */
    public void setViewPager(ViewPager viewPager) {
        final ViewPager oldViewPager = this.viewPager;
        if (oldViewPager != null) {
            oldViewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
            oldViewPager.removeOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
        }
        this.viewPager = viewPager;
        if (this.viewPager != null) {
            viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
            viewPager.addOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
            setSelectedPage(viewPager.getCurrentItem());
        }
        requestLayout();
        invalidate();
    }

}
