/*
 * Stacks a "+" button, a title and a "-" button vertically, all built in code. Callers give each
 * button its own click listener and can enable or disable both buttons together.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An up/down key pair of the RM air conditioner panel with its title between them (e.g.
 * temperature, wind speed).
 */
public class BLRMControlBtnView extends LinearLayout {

    private final Button mUpButton;

    private final Button mDownButton;

    private final TextView mTitleView;

    public BLRMControlBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mUpButton = new Button(context);
        mUpButton.setText("+");
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mDownButton = new Button(context);
        mDownButton.setText("-");
        // The order of the addView calls sets the order on screen: up key on top, title in the
        // middle, down key at the bottom.
        addView(mUpButton);
        addView(mTitleView);
        addView(mDownButton);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setTitle(int textId) {
        mTitleView.setText(textId);
    }

    /**
     * Replaces any earlier listener on the up key; passing null removes it.
     */
    public void setOnUpClickListener(View.OnClickListener listener) {
        mUpButton.setOnClickListener(listener);
    }

    public void setOnDownClickListener(View.OnClickListener listener) {
        mDownButton.setOnClickListener(listener);
    }

    /** Enables or disables both keys. */
    public void setButtonEnable(boolean enable) {
        mUpButton.setEnabled(enable);
        mDownButton.setEnabled(enable);
    }
}
