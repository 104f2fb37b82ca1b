package cn.com.broadlink.econtrol.plus.common;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Builds styled text piece by piece: append a piece, then style that last piece.
 */
public class BLSpanUtils {
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private int mStart;

    public BLSpanUtils append(CharSequence text) {
        mStart = mBuilder.length();
        mBuilder.append(text == null ? "" : text);
        return this;
    }

    public BLSpanUtils setForegroundColor(int color) {
        return setSpans(new ForegroundColorSpan(color));
    }

    public BLSpanUtils setBold() {
        return setSpans(new StyleSpan(Typeface.BOLD));
    }

    /** Puts the given spans (e.g. a ClickableSpan) on the last appended piece. */
    public BLSpanUtils setSpans(Object... spans) {
        for (Object span : spans) {
            mBuilder.setSpan(span, mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /** Puts one span on the last appended piece with the given flags (a Spanned.SPAN_* value). */
    public BLSpanUtils setSpans(Object span, int flags) {
        mBuilder.setSpan(span, mStart, mBuilder.length(), flags);
        return this;
    }

    public SpannableStringBuilder create() {
        return mBuilder;
    }
}
