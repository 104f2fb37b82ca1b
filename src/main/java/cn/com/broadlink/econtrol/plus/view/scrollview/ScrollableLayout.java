/*
 * Collapses a top area by scrolling the whole layout through 0..mMaxScrollY before the inner
 * content moves. onInterceptTouchEvent watches how far a gesture has travelled from its down
 * point. Once past the touch slop, it takes the gesture if the finger is on the draggable view, if
 * the finger moves up while the layout is not fully scrolled, or if it moves down while the layout
 * is scrolled and the delegate reports the inner content at its top. onTouchEvent then turns each
 * move into scrollTo, and a fast release into an OverScroller fling that computeScroll steps
 * through scrollTo. Every path goes through scrollTo, which clamps the offset and notifies the
 * PullScrollListener.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A layout that scrolls itself up by at most maxScrollY before its inner content scrolls: a
 * header collapses first, then the list under it moves. Dragging down brings the header back
 * once the inner content (asked through the CanScrollVerticallyDelegate) is at its top. The
 * draggable view (a tab strip, say) also moves the layout when dragged. The layout's children
 * should be sized to leave room for the scroll (the content is laid out maxScrollY taller).
 */
public class ScrollableLayout extends FrameLayout {

    /** Told each time the layout scrolls; currentY is minus the scroll (0 down to -maxScrollY). */
    public interface PullScrollListener {
        void onScroll(int currentY);
    }

    /**
     * Upper bound of the scroll offset; at 0, the default, the layout never scrolls itself, since
     * scrollTo clamps every request to 0.
     */
    private int mMaxScrollY;
    private CanScrollVerticallyDelegate mCanScrollVerticallyDelegate;
    private PullScrollListener mPullScrollListener;
    private View mDraggableView;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Kept apart from mLastY: the slop test measures total travel from the down point, while
     * scrolling uses only the step since the last event.
     */
    private float mDownY;
    private float mLastY;
    /**
     * Set once the gesture is taken and cleared on the next down and in endTouch; returning it
     * from onInterceptTouchEvent keeps the rest of the gesture here.
     */
    private boolean mDragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setMaxScrollY(int maxScrollY) {
        // Negative values become 0, and a smaller maximum pulls the current offset back inside the
        // range at once.
        mMaxScrollY = Math.max(0, maxScrollY);
        if (getScrollY() > mMaxScrollY) {
            scrollTo(0, mMaxScrollY);
        }
        // onMeasure adds the maximum to the children's height, so they must be measured again.
        requestLayout();
    }

    public int getMaxScrollY() {
        return mMaxScrollY;
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mCanScrollVerticallyDelegate = delegate;
    }

    public void setOnPullScrollListener(PullScrollListener listener) {
        mPullScrollListener = listener;
    }

    /** A view that always moves the layout when dragged vertically, even over inner content. */
    public void setDraggableView(View view) {
        mDraggableView = view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only an exact height is extended. For example, 800 px with a maximum of 200 gives each
        // visible MATCH_PARENT child 1000 px, keeping the width super measured.
        if (mMaxScrollY > 0 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // The children get the room that scrolling up uncovers.
            int height = MeasureSpec.getSize(heightMeasureSpec) + mMaxScrollY;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE && child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // With a maximum of 200, a request of 250 lands on 200 and a request of -30 lands on 0.
        int target = Math.max(0, Math.min(y, mMaxScrollY));
        if (target != getScrollY() || x != getScrollX()) {
            super.scrollTo(x, target);
        }
        // Called on every scrollTo, even when the clamp left the offset unchanged.
        if (mPullScrollListener != null) {
            mPullScrollListener.onScroll(-getScrollY());
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction > 0 ? getScrollY() < mMaxScrollY : getScrollY() > 0;
    }

    private boolean innerCanScroll(int direction) {
        return mCanScrollVerticallyDelegate != null && mCanScrollVerticallyDelegate.canScrollVertically(direction);
    }

    private boolean overDraggableView(MotionEvent ev) {
        if (mDraggableView == null || mDraggableView.getVisibility() != VISIBLE) {
            return false;
        }
        int[] layout = new int[2];
        int[] view = new int[2];
        getLocationOnScreen(layout);
        mDraggableView.getLocationOnScreen(view);
        // The event's y is relative to this layout, so it is shifted by the layout's screen top
        // before comparing it with the draggable view's screen bounds.
        float y = ev.getY() + layout[1];
        return y >= view[1] && y < view[1] + mDraggableView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                // A new touch stops a running fling, so the finger takes over where the content
                // is.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop) {
                    boolean up = dy < 0;
                    if (overDraggableView(ev)
                            || (up && getScrollY() < mMaxScrollY)
                            || (!up && getScrollY() > 0 && !innerCanScroll(-1))) {
                        mDragging = true;
                        // Restarting from the current point keeps the first scroll step from
                        // jumping by the slop distance.
                        mLastY = ev.getY();
                    }
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // A finger moving up lowers y and raises the offset. Going from mLastY 500 to y
                // 480 scrolls 20 px further.
                scrollTo(0, getScrollY() + (int) (mLastY - y));
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int velocity = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // An upward swipe has a negative y velocity, so it is negated to raise the
                    // offset; the fling stays within 0..mMaxScrollY.
                    mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, mMaxScrollY);
                    postInvalidateOnAnimation();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame's fling position goes through scrollTo, so it is clamped and reported
            // just like a drag.
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
