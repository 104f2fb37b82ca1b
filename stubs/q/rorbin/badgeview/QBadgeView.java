// Stand-in for the QBadgeView library's QBadgeView, for this JVM (Robolectric) build only: a small
// View that draws a red badge at the top-right corner of the view it is bound to. It lives in the
// overlay of the target (a ViewGroup) or of the target's parent, so the target's layout is not
// changed. Number 0 hides it, -1 shows a dot, n > 0 shows n ("99+" above 99).
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private ViewGroup host;
    private int badgeNumber;
    private float offsetX;
    private float offsetY;
    private float padding;

    private final OnLayoutChangeListener relayout = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            fitHost();
        }
    };

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(10));
        padding = dp(4);
        offsetX = dp(1);
        offsetY = dp(1);
        setVisibility(GONE);
    }

    /** Moves the badge onto targetView (leaving any earlier target). */
    @Override
    public Badge bindTarget(View targetView) {
        if (targetView == null) {
            throw new IllegalStateException("targetView can not be null");
        }
        if (host != null) {
            host.getOverlay().remove(this);
            host.removeOnLayoutChangeListener(relayout);
        }
        target = targetView;
        host = targetView instanceof ViewGroup ? (ViewGroup) targetView
                : targetView.getParent() instanceof ViewGroup ? (ViewGroup) targetView.getParent() : null;
        if (host != null) {
            host.getOverlay().add(this);
            host.addOnLayoutChangeListener(relayout);
            fitHost();
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        badgeNumber = number;
        setVisibility(number == 0 ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    /** The badge text: "" for a dot or a hidden badge, the number, or "99+". */
    public String getBadgeText() {
        if (badgeNumber <= 0) {
            return "";
        }
        return badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
    }

    /** Distance of the badge from the target's top-right corner. */
    @Override
    public Badge setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? dp(x) : x;
        offsetY = isDpValue ? dp(y) : y;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float value, boolean isDpValue) {
        padding = isDpValue ? dp(value) : value;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (target == null || badgeNumber == 0) {
            return;
        }
        float right = target == host ? target.getWidth() : target.getRight();
        float top = target == host ? 0 : target.getTop();
        String text = getBadgeText();
        float radius;
        if (text.isEmpty()) {
            radius = padding;
        } else {
            radius = Math.max(textPaint.measureText(text), textPaint.getTextSize()) / 2f + padding;
        }
        float cx = right - offsetX - radius;
        float cy = top + offsetY + radius;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        if (!text.isEmpty()) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }

    private void fitHost() {
        if (host != null) {
            layout(0, 0, host.getWidth(), host.getHeight());
            invalidate();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
