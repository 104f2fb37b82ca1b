/*
 * Keeps a tab row in step with a ViewPager. setViewPager attaches a private PageListener to the
 * pager, and notifyDataSetChanged builds one TextView tab per page into a horizontal container.
 * From then on the pager's scroll and selection callbacks move the underline, recolour the tabs
 * and scroll the row. Each callback then passes on to any listener set with
 * setOnPageChangeListener. Two positions are kept: one the underline is drawn from, which follows
 * the scroll fraction, and the selected one, which sets the text colours.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, titled by the adapter's getPageTitle. Tapping
 * a tab shows its page; the selected tab has its own text colour and a line under it that
 * follows the pager as it scrolls. The row scrolls sideways when the tabs do not fit.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorHeight;
    private final int mTabPadding;

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private final PageListener mPageListener = new PageListener();

    /**
     * The page the underline starts from, and the fraction of the way to the next page, both set
     * by onPageScrolled.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    /**
     * The page whose tab gets the selected colour; it changes only on selection, not mid-scroll.
     */
    private int mSelectedPosition;

    private int mTextColor = Color.GRAY;
    private int mTextSelectColor = Color.BLACK;
    private int mTextSizeSp = 14;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        // Without this the container's onDraw would not run and the underline would never be
        // painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        float density = context.getResources().getDisplayMetrics().density;
        // The underline is 2 dp high and tabs get 12 dp of side padding; the underline is inset by
        // that padding, so it spans only the tab's text area.
        mIndicatorHeight = (int) (2 * density);
        mIndicatorPaint.setColor(mTextSelectColor);
        mTabPadding = (int) (12 * density);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTabsContainer);
    }

    /** Shows the pager's pages as tabs and follows the pager from now on. */
    public void setViewPager(ViewPager pager) {
        // Detaches from any earlier pager so that pager stops driving this strip.
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // The caller's own listener is not attached here; PageListener forwards to it after the
        // strip's update.
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    /** Hears the pager's page changes through the strip. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setTextSelectColor(int color) {
        mTextSelectColor = color;
        mIndicatorPaint.setColor(color);
        updateTabStyles();
    }

    /** Tab text size in sp. */
    public void setTextSize(int sizeSp) {
        mTextSizeSp = sizeSp;
        updateTabStyles();
    }

    /** Rebuilds the tabs from the pager's adapter (after its pages changed). */
    public void notifyDataSetChanged() {
        // Old tabs are dropped first, so with no pager the strip ends up empty.
        mTabsContainer.removeAllViews();
        if (mPager == null) {
            return;
        }
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setFocusable(true);
            // The click reaches the strip again through the pager's callbacks, which update the
            // colours and underline.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The underline and colour restart at the pager's current page with no scroll offset.
        mCurrentPosition = mPager.getCurrentItem();
        mSelectedPosition = mCurrentPosition;
        mCurrentPositionOffset = 0;
        updateTabStyles();
        invalidate();
    }

    /** Selects the page (and so its tab). */
    public void setCurrentItem(int position) {
        // Out-of-range positions and a strip with no pager are ignored. The state is set here
        // directly, not only through the pager's callbacks.
        if (mPager != null && position >= 0 && position < mTabsContainer.getChildCount()) {
            mPager.setCurrentItem(position);
            mSelectedPosition = position;
            mCurrentPosition = position;
            mCurrentPositionOffset = 0;
            updateTabStyles();
            scrollToChild(position, 0);
            invalidate();
        }
    }

    /**
     * Reapplies size and colours to every existing tab; tabs built later get this from
     * notifyDataSetChanged.
     */
    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
            tab.setTextColor(i == mSelectedPosition ? mTextSelectColor : mTextColor);
        }
    }

    private void scrollToChild(int position, int offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab, moved on by offset pixels, sits centred. With a 360 px wide
            // strip, a 100 px tab at left 400 and offset 0 gives 400 - 130 = 270. The result is
            // never below 0.
            scrollTo(Math.max(0, tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (isInEditMode() || current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Mid-scroll the underline blends linearly toward the next tab. With tab 0 spanning 0 to
        // 100, tab 1 spanning 100 to 220 and an offset of 0.25, it runs from 25 to 130 before the
        // padding inset.
        if (mCurrentPositionOffset > 0f && next != null) {
            left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
            right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
        }
        int height = getHeight();
        canvas.drawRect(left + mTabPadding, height - mIndicatorHeight, right - mTabPadding, height, mIndicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                // The row follows the drag by the same fraction of the current tab's width.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only selection changes the text colours; the underline is moved by onPageScrolled.
            mSelectedPosition = position;
            updateTabStyles();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling settles the row is centred on the pager's current page, setting aside
            // the fractional offsets used during the drag.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
