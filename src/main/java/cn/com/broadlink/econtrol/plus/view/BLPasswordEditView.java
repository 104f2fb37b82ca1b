/*
 * Wraps one single-line EditText, created in code, inside a LinearLayout, and hides the characters
 * as a password. Each change of the text is forwarded to at most one listener, and only after the
 * change is applied; the two earlier watcher hooks do nothing. Callers reach the field itself
 * through getEtPwd to read or set its text.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A password field: the characters are hidden, and a listener hears each change of the text.
 */
public class BLPasswordEditView extends LinearLayout {

    /** Hears the password text after each change. */
    public interface BLOnTextChangedListener {
        void onTextChanged(Editable s);
    }

    /**
     * Created in the constructor and never replaced, so getEtPwd always returns the same field.
     */
    private final EditText mEtPwd;
    /**
     * Null until set; setting a new listener replaces the old one.
     */
    private BLOnTextChangedListener mOnTextChangedListener;

    public BLPasswordEditView(Context context) {
        // Both constructors run the same setup, so the field exists however the view is made.
        this(context, null);
    }

    public BLPasswordEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEtPwd = new EditText(context);
        mEtPwd.setSingleLine(true);
        mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(mEtPwd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mEtPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made before a listener is set are never reported to it later.
                if (mOnTextChangedListener != null) {
                    mOnTextChangedListener.onTextChanged(s);
                }
            }
        });
    }

    public EditText getEtPwd() {
        return mEtPwd;
    }

    /**
     * Passing null stops the reports.
     */
    public void setOnTextChangeListener(BLOnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }
}
