/*
 * Shows a dialog that cannot be cancelled, with a spinner or a result image above an optional line
 * of text. The layout is built in code, so no layout resource is needed, and the factory methods
 * are the only way to create one. setShowImage and setShowProgress swap which of the two top views
 * is visible. toastShow sets a flag that makes each later show() close the dialog by itself after
 * 1.5 seconds.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A busy dialog: a spinner (or a result image) and a line of text; it cannot be cancelled.
 */
public class BLProgressDialog extends Dialog {
    private final ProgressBar mProgress;
    private final ImageView mImage;
    private final TextView mMessage;
    /**
     * Set by toastShow and never cleared, so every show() after it closes the dialog by itself.
     */
    private boolean mToast;

    private BLProgressDialog(Context context, CharSequence message) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels with the screen density; at density 2.0 the padding is 32 px on
        // each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        mProgress = new ProgressBar(context);
        mImage = new ImageView(context);
        // Starts hidden, so a new dialog shows the spinner until setShowImage is called.
        mImage.setVisibility(View.GONE);
        mMessage = new TextView(context);
        layout.addView(mProgress);
        layout.addView(mImage);
        layout.addView(mMessage);
        setContentView(layout);
        // Back and taps outside do not close it; only dismiss() does, from the caller or from the
        // timer in show().
        setCancelable(false);
        // A null message, as from createDialog(context), hides the text view instead of leaving an
        // empty line.
        setMessage(message);
    }

    public static BLProgressDialog createDialog(Context context) {
        return new BLProgressDialog(context, null);
    }

    public static BLProgressDialog createDialog(Context context, String message) {
        return new BLProgressDialog(context, message);
    }

    public static BLProgressDialog createDialog(Context context, int messageId) {
        return new BLProgressDialog(context, context.getString(messageId));
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        // Null hides the row; any other text, even an empty one, keeps it visible.
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    /**
     * Shows a result image in place of the spinner.
     */
    public void setShowImage(int drawableId) {
        mImage.setImageResource(drawableId);
        mImage.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner again in place of a result image.
     */
    public void setShowProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
    }

    /**
     * Makes this a short notice: the message with a result image, closing itself 1.5 s after it
     * is shown.
     */
    public void toastShow(String message, int drawableId) {
        setMessage(message);
        setShowImage(drawableId);
        mToast = true;
    }

    @Override
    public void show() {
        super.show();
        if (mToast) {
            // new Handler() posts to the looper of the thread calling show(), so the timer runs on
            // that same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may already have been dismissed within the 1.5 s; the check skips
                    // a second dismiss.
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }, 1500);
        }
    }
}
