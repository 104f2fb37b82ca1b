package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.widget.TextView;
import android.util.AttributeSet;

/**
 * The text of a loading indicator (the live view's progress, e.g. "40%").
 */
public class LoadingTextView extends TextView {

    public LoadingTextView(Context context) {
        super(context);
    }

    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
