package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A one-line text field of the account and settings screens: an {@link EditText} in a frame, with
 * its hint, text and watchers reached through this view.
 */
public class InputTextView extends LinearLayout {

    private final EditText mEditText;

    public InputTextView(Context context) {
        this(context, null);
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return mEditText;
    }

    /** The text typed, trimmed of surrounding blanks. */
    public String getTextString() {
        return mEditText.getText().toString().trim();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
    }

    public void setTextHint(int resId) {
        mEditText.setHint(resId);
    }

    public void setTextHint(CharSequence hint) {
        mEditText.setHint(hint);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }
}
