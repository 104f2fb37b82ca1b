/*
 * Turns a touch gesture into a digit string and draws it as it grows. Touch events feed
 * addPointAt, which maps the finger to a point within reach and appends its digit to mPattern.
 * mPattern is the state shared with onDraw, which fills the chosen points and joins them with
 * lines in that order. Down starts a new pattern, up finishes and clears it, and cancel drops it.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The 3 x 3 gesture field. A finger run over the points joins them; on lifting, the pattern is
 * handed to the listener as the digits of its points in drawing order (1 to 9, row by row), the
 * string the unlock screen takes. A pattern of fewer than {@link #MIN_POINTS} points is refused:
 * it is cleared and not reported.
 */
public class NinePointLineView extends View {

    public interface OnEndDrawListener {
        void drawEnd(String str);
    }

    public static final int MIN_POINTS = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each digit appears at most once, so this holds at most nine.
     */
    private final StringBuilder mPattern = new StringBuilder();
    private OnEndDrawListener mListener;

    public NinePointLineView(Context context) {
        super(context);
    }

    public NinePointLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEndDrawListener(OnEndDrawListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true for the down event keeps the rest of the gesture coming to this view.
            case MotionEvent.ACTION_DOWN:
                mPattern.setLength(0);
                addPointAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                addPointAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addPointAt(event.getX(), event.getY());
                // The pattern is copied and cleared before it is reported, so the field is blank
                // again by the time the listener runs.
                String pattern = mPattern.toString();
                mPattern.setLength(0);
                invalidate();
                if (pattern.length() >= MIN_POINTS && mListener != null) {
                    mListener.drawEnd(pattern);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPattern.setLength(0);
                invalidate();
                break;
            // Other actions, such as a second finger going down, are not consumed.
            default:
                return false;
        }
        return true;
    }

    /** Joins the point within a third of a cell of (x, y), once. */
    private void addPointAt(float x, float y) {
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        // A point is hit within a third of the smaller cell side of its centre. In a 300 x 300
        // view the cells are 100 px, so a touch at (170, 160) lies about 22 px from point 5's
        // centre (150, 150), inside the 33 px reach, and adds 5.
        float reach = Math.min(cellW, cellH) / 3f;
        for (int i = 0; i < 9; i++) {
            float cx = (i % 3 + 0.5f) * cellW;
            float cy = (i / 3 + 0.5f) * cellH;
            char digit = (char) ('1' + i);
            // A point already in the pattern is skipped, so passing back over it neither repeats
            // nor reorders it; each event adds at most one point.
            if (Math.hypot(x - cx, y - cy) <= reach && mPattern.indexOf(String.valueOf(digit)) < 0) {
                mPattern.append(digit);
                invalidate();
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        // Points are drawn at a sixth of the smaller cell side, half the touch reach.
        float radius = Math.min(cellW, cellH) / 6f;
        mPaint.setStrokeWidth(radius / 3f);
        for (int i = 0; i < 9; i++) {
            boolean chosen = mPattern.indexOf(String.valueOf((char) ('1' + i))) >= 0;
            mPaint.setColor(chosen ? Color.rgb(0x2F, 0x80, 0xED) : Color.GRAY);
            mPaint.setStyle(chosen ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle((i % 3 + 0.5f) * cellW, (i / 3 + 0.5f) * cellH, radius, mPaint);
        }
        mPaint.setColor(Color.rgb(0x2F, 0x80, 0xED));
        // Each digit is joined to the one before it, and '1' to '9' is turned back into index 0 to
        // 8 for the centre maths.
        for (int i = 1; i < mPattern.length(); i++) {
            int a = mPattern.charAt(i - 1) - '1';
            int b = mPattern.charAt(i) - '1';
            canvas.drawLine((a % 3 + 0.5f) * cellW, (a / 3 + 0.5f) * cellH,
                    (b % 3 + 0.5f) * cellW, (b / 3 + 0.5f) * cellH, mPaint);
        }
    }
}
