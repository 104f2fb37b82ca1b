/*
 * Lets cells of a grid be reordered by dragging. dispatchTouchEvent records each press and
 * schedules mLongPress: after the tap timeout when drag mode is on, or after the long-press
 * timeout when only long-drag is enabled; lifting or moving past the touch slop first cancels it.
 * When it fires, startDrag takes a snapshot of the cell and has the adapter hide it. From then on
 * onInterceptTouchEvent keeps the gesture and onTouchEvent passes each move to moveTo, which has
 * the adapter reorder items. dispatchDraw paints the snapshot under the finger until stopDrag
 * clears it on release.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items can be dragged to a new place. In drag mode (entered by inToDrag, or by
 * a long press when setLongDragEnable(true)) pressing an item picks it up; while it moves, the
 * adapter (a DragGridViewBaseAdapter) is told each new order and hides the cell being carried,
 * and a copy of the cell follows the finger.
 */
public class DragGridView extends GridView {

    /** Told when drag mode starts or ends. */
    public interface OnDragListener {
        void onDrage(boolean isDrag);
    }

    private boolean mLongDragEnable;
    /**
     * Drag mode, which is separate from mDragPosition: mDragPosition differs from INVALID_POSITION
     * only while an item is actually being carried.
     */
    private boolean mDrag;
    private OnDragListener mOnDragListener;

    /**
     * Index of the carried item in the adapter; it is updated after each reorder so it always
     * points at the hidden cell.
     */
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mDragBitmap;
    private float mDownX;
    private float mDownY;
    private float mTouchX;
    private float mTouchY;
    /**
     * Distance from the cell's top-left corner to the finger at pick-up, which keeps the grab
     * point under the finger.
     */
    private int mDragOffsetX;
    private int mDragOffsetY;
    private final Paint mDragPaint = new Paint();
    /**
     * Touch slop scaled to the screen density; movement within it still counts as a press.
     */
    private final int mTouchSlop;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            // Uses the point of the press, not the current finger position.
            int position = pointToPosition((int) mDownX, (int) mDownY);
            if (position != INVALID_POSITION) {
                if (!mDrag) {
                    // Enters drag mode first when it was reached by a long press, hiding the
                    // scroll bar.
                    inToDrag(View.GONE);
                }
                startDrag(position);
            }
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Alpha 200 of 255 makes the carried copy slightly see-through.
        mDragPaint.setAlpha(200);
    }

    /** Whether a long press on an item starts drag mode and picks the item up. */
    public void setLongDragEnable(boolean enable) {
        mLongDragEnable = enable;
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    public boolean isDrag() {
        return mDrag;
    }

    /**
     * Enters drag mode.
     *
     * @param scrollBarVisibility View.VISIBLE keeps the scroll bar while dragging; GONE hides it
     */
    public void inToDrag(int scrollBarVisibility) {
        mDrag = true;
        // The scroll bar is shown only for VISIBLE; any other value turns it off.
        setVerticalScrollBarEnabled(scrollBarVisibility == View.VISIBLE);
        if (mOnDragListener != null) {
            mOnDragListener.onDrage(true);
        }
    }

    /**
     * Leaves drag mode, dropping any item still carried.
     *
     * @param scrollBarVisibility View.VISIBLE shows the scroll bar again; GONE keeps it hidden
     */
    public void existDrag(int scrollBarVisibility) {
        // Drops any carried item before leaving the mode, so no cell stays hidden in the adapter.
        stopDrag();
        mDrag = false;
        setVerticalScrollBarEnabled(scrollBarVisibility == View.VISIBLE);
        if (mOnDragListener != null) {
            mOnDragListener.onDrage(false);
        }
    }

    /** Redraws every cell from the adapter. */
    public void notifyDataSetChanged() {
        ListAdapter adapter = getAdapter();
        // Only adapters that extend BaseAdapter can be told to refresh; the grid is redrawn in
        // every case.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        // Sizes the grid to fit every row unless the parent fixed the height; for example, 10
        // items in 3 columns give (10+2)/3 = 4 rows, and with 100 px items, 8 px spacing and no
        // padding that is 4*100 + 3*8 = 424 px.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter instanceof DragGridViewBaseAdapter
                && getNumColumns() > 0) {
            int rows = (adapter.getCount() + getNumColumns() - 1) / getNumColumns();
            int height = rows * ((DragGridViewBaseAdapter) adapter).getItemHeight()
                    + Math.max(0, rows - 1) * getVerticalSpacing() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // Under AT_MOST the computed height is capped at the parent's limit; under
                // UNSPECIFIED the full height is used.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While an item is carried, every event comes to this view's onTouchEvent instead of a
        // child cell.
        if (mDragPosition != INVALID_POSITION) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mDrag) {
                    int position = pointToPosition((int) mDownX, (int) mDownY);
                    if (position != INVALID_POSITION) {
                        // In drag mode a press on a cell picks it up after the short tap timeout;
                        // a press on empty space schedules nothing.
                        postDelayed(mLongPress, ViewConfiguration.getTapTimeout());
                    }
                } else if (mLongDragEnable) {
                    // Outside drag mode the press is scheduled regardless of where it lands;
                    // mLongPress checks the position when it runs.
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move beyond the slop before pick-up counts as a scroll or swipe, so the
                // pending pick-up is cancelled.
                if (mDragPosition == INVALID_POSITION
                        && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                    removeCallbacks(mLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                break;
            default:
                break;
        }
        // Every event still goes to the normal dispatch after this bookkeeping.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With nothing carried, the grid scrolls and clicks as usual.
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mTouchX = ev.getX();
                mTouchY = ev.getY();
                // pointToPosition gives INVALID_POSITION over gaps or outside cells, and moveTo
                // ignores that value.
                moveTo(pointToPosition((int) mTouchX, (int) mTouchY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // Every event is consumed while carrying, so the grid does not scroll underneath the drag.
        return true;
    }

    private void startDrag(int position) {
        // Child views are indexed from the first visible cell, so the adapter position is shifted;
        // a cell off screen or not yet laid out aborts the pick-up.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        mDragPosition = position;
        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        // For example, a press at (150, 220) on a cell at (100, 200) gives an offset of (50, 20);
        // when the finger reaches (300, 400), the copy is drawn at (250, 380).
        mDragOffsetX = (int) mDownX - child.getLeft();
        mDragOffsetY = (int) mDownY - child.getTop();
        mTouchX = mDownX;
        mTouchY = mDownY;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof DragGridViewBaseAdapter) {
            ((DragGridViewBaseAdapter) adapter).setHideItem(position);
        }
        // Stops parents such as scroll containers from taking the gesture while the item moves.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    private void moveTo(int position) {
        ListAdapter adapter = getAdapter();
        // Nothing happens over a gap, over the carried cell's own spot, or with an adapter that
        // cannot reorder.
        if (position == AdapterView.INVALID_POSITION || position == mDragPosition
                || !(adapter instanceof DragGridViewBaseAdapter)) {
            return;
        }
        DragGridViewBaseAdapter dragAdapter = (DragGridViewBaseAdapter) adapter;
        dragAdapter.reorderItems(mDragPosition, position);
        // After the reorder, the carried item sits at the new position, so that index is the one
        // hidden and tracked.
        dragAdapter.setHideItem(position);
        mDragPosition = position;
    }

    private void stopDrag() {
        // Also cancels a pick-up that has not fired yet, even when nothing is carried.
        removeCallbacks(mLongPress);
        if (mDragPosition == INVALID_POSITION) {
            return;
        }
        mDragPosition = INVALID_POSITION;
        mDragBitmap = null;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof DragGridViewBaseAdapter) {
            ((DragGridViewBaseAdapter) adapter).setHideItem(INVALID_POSITION);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so the copy appears on top of the cells.
            canvas.drawBitmap(mDragBitmap, mTouchX - mDragOffsetX, mTouchY - mDragOffsetY, mDragPaint);
        }
    }
}
