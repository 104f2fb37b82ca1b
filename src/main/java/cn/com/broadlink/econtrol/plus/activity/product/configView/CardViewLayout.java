package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The configuration steps as cards, one shown at a time in the order of the children. Moving to a
 * card tells the listener which card is now shown; leaving the window tells it the steps are over.
 */
public class CardViewLayout extends FrameLayout {

    public interface OnViewChangedListener {
        void onChanged(View view, int position);

        void onDestroy();
    }

    private OnViewChangedListener mListener;
    private int mCurPosition;

    public CardViewLayout(Context context) {
        super(context);
    }

    public CardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewChangedListener(OnViewChangedListener listener) {
        mListener = listener;
    }

    /** Keeps an edited field in sight: the window resizes for the soft keyboard. */
    public void fixAutoScolllEditTextPosition() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /** Whether a tap on the shown card moves on to the next one. */
    public void setCanClickViewScroll(boolean canClickViewScroll) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(canClickViewScroll ? new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView(true, true);
                }
            } : null);
            getChildAt(i).setClickable(canClickViewScroll);
        }
    }

    /**
     * Shows the card at position once the screen has been set up (after delayMs on the main
     * thread), telling the listener when notify is set.
     */
    public void execInitPosition(Activity activity, final int position, final boolean notify, int delayMs) {
        show(position, false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notify) {
                    changed();
                }
            }
        }, delayMs);
    }

    public int getCurPosition() {
        return mCurPosition;
    }

    /** Moves to the next card (forward) or the one before. */
    public void scrollView(boolean forward, boolean notify) {
        scrollView(mCurPosition + (forward ? 1 : -1), notify);
    }

    /** Moves to the card at position; a position out of range does nothing. */
    public void scrollView(int position, boolean notify) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        show(position, notify);
    }

    private void show(int position, boolean notify) {
        mCurPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
        if (notify) {
            changed();
        }
    }

    private void changed() {
        if (mListener != null && mCurPosition < getChildCount()) {
            mListener.onChanged(getChildAt(mCurPosition), mCurPosition);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mListener != null) {
            mListener.onDestroy();
        }
    }
}
