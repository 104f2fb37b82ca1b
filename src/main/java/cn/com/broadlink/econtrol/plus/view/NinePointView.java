/*
 * Draws nine circles from a stored digit string. setNineValue stores the string and redraws, and
 * clearView stores an empty one so every point shows hollow.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The small 3 x 3 preview of a gesture: the points of the last drawn pattern (digits 1 to 9, row
 * by row) are filled, the others hollow.
 */
public class NinePointView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mValue = "";

    public NinePointView(Context context) {
        super(context);
    }

    public NinePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNineValue(String value) {
        // Null becomes empty, so onDraw never has to check for it.
        mValue = value == null ? "" : value;
        invalidate();
    }

    public void clearView() {
        setNineValue(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        // Circles take a quarter of the smaller cell side: in a 90 x 90 view the cells are 30 px
        // and the radius is 7.5 px.
        float radius = Math.min(cellW, cellH) / 4f;
        for (int i = 0; i < 9; i++) {
            // Only which digits occur matters here, not their order, and characters outside 1 to 9
            // light nothing.
            boolean chosen = mValue.indexOf((char) ('1' + i)) >= 0;
            mPaint.setColor(chosen ? Color.rgb(0x2F, 0x80, 0xED) : Color.GRAY);
            mPaint.setStyle(chosen ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle((i % 3 + 0.5f) * cellW, (i / 3 + 0.5f) * cellH, radius, mPaint);
        }
    }
}
