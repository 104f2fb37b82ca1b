/*
 * Builds a horizontal, clickable row in code from two text views. The values of the siv_name and
 * siv_value XML attributes are copied into them at construction. Afterwards only the value text
 * can be changed, through setValue.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * One row of a settings list: a name on the left and a value on the right ("siv_name" and
 * "siv_value" in the layout, the value also through {@link #setValue}). The row is clickable.
 */
public class BLSingleItemView extends LinearLayout {

    private final TextView mNameView;
    private final TextView mValueView;

    /**
     * Passes null attributes, so a row created in code starts with empty name and value.
     */
    public BLSingleItemView(Context context) {
        this(context, null);
    }

    public BLSingleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // 16 dp converted to pixels through the shared helper and used as padding on all four
        // sides.
        int padding = BLCommonUtils.dip2px(context, 16);
        setPadding(padding, padding, padding, padding);

        mNameView = new TextView(context);
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 lets the name take all the width the value does not use, which
        // pushes the value to the right edge.
        addView(mNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mValueView = new TextView(context);
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mValueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Skipped for rows created in code; only inflation from XML supplies attributes.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BLSingleItemView);
            mNameView.setText(array.getText(R.styleable.BLSingleItemView_siv_name));
            mValueView.setText(array.getText(R.styleable.BLSingleItemView_siv_value));
            // The TypedArray is recycled as soon as both texts have been read.
            array.recycle();
        }
    }

    public void setValue(String value) {
        mValueView.setText(value);
    }
}
