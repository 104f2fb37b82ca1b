/*
 * Builds in code a vertical dialog: a centred message above a row of two equal buttons, cancel on
 * the left and try-again on the right, with default texts from resources. Each button hands its
 * click to the listener set with setOnclickListener. The listener is read at click time, so it may
 * be set after the dialog is built. With no listener, either button just closes the dialog. The
 * setters replace the message and each button's label and text colour.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * The lock screens' two-button dialog: by default it offers to try a failed lock set-up again;
 * callers may set its text and the two buttons' labels and colours.
 */
public class LockDialog extends Dialog {

    public interface OnClcikActionListener {
        void onTryAgainClick();

        void onCancelClick();
    }

    private final TextView mDesc;
    private final Button mCancel;
    private final Button mConfirm;
    private OnClcikActionListener mListener;

    public LockDialog(Context context) {
        super(context);
        // 16 dp, converted to pixels, pads the whole content on every side.
        int padding = BLCommonUtils.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        mDesc = new TextView(context);
        mDesc.setGravity(Gravity.CENTER);
        mDesc.setText(R.string.str_initlock_fail);
        root.addView(mDesc);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mCancel = new Button(context);
        mCancel.setText(R.string.str_common_cancel);
        mConfirm = new Button(context);
        mConfirm.setText(R.string.str_lock_try_again);
        // Zero width with weight 1 on both buttons splits the row's width equally between them,
        // whatever their labels.
        buttons.addView(mCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set the dialog stays open, so closing it is then the listener's
                // job.
                if (mListener != null) {
                    mListener.onCancelClick();
                } else {
                    dismiss();
                }
            }
        });
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTryAgainClick();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setOnclickListener(OnClcikActionListener listener) {
        mListener = listener;
    }

    public void setTv_desc(String desc) {
        mDesc.setText(desc);
    }

    /**
     * The color argument is a colour value applied as the text colour, not a resource id.
     */
    public void setBtnCancel(String text, int color) {
        mCancel.setText(text);
        mCancel.setTextColor(color);
    }

    public void setBtnConfirm(String text, int color) {
        mConfirm.setText(text);
        mConfirm.setTextColor(color);
    }
}
