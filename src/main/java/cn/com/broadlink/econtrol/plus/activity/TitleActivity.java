package cn.com.broadlink.econtrol.plus.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A screen with a title bar: a left button (usually "back"), the title in the middle and a right
 * button, plus optional icon buttons added with {@link #addRightBtn}. The bar lies over the top of
 * the screen; the content given to setContentView goes into the body below it, which is padded by
 * the bar's height unless {@link #setBodyNoPadding()} lets the content run under the bar.
 *
 * Text resource arguments of 0 or less mean "no text", colour arguments of 0 mean "keep the
 * current colour" and icon arguments of 0 (or null) mean "no icon".
 */
public class TitleActivity extends BaseActivity {

    private FrameLayout  mRootLayout;
    private FrameLayout  mBodyLayout;
    private LinearLayout mTitleBar;
    private Button       mLeftButton;
    private TextView     mTitleView;
    private LinearLayout mRightLayout;
    private Button       mRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildViews();
        super.setContentView(mRootLayout);
    }

    private void buildViews() {
        int barHeight = getResources().getDimensionPixelSize(R.dimen.screens_title_bar_height);
        int textColor = getResources().getColor(R.color.screens_title_text);

        mRootLayout = new FrameLayout(this);

        mBodyLayout = new FrameLayout(this);
        mBodyLayout.setPadding(0, barHeight, 0, 0);
        mRootLayout.addView(mBodyLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleBar = new LinearLayout(this);
        mTitleBar.setOrientation(LinearLayout.HORIZONTAL);
        mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.screens_title_bar_bg));
        mRootLayout.addView(mTitleBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP));

        mLeftButton = newBarButton(textColor);
        mLeftButton.setVisibility(View.INVISIBLE);
        mTitleBar.addView(mLeftButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleView = new TextView(this);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextColor(textColor);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleBar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mRightLayout = new LinearLayout(this);
        mRightLayout.setOrientation(LinearLayout.HORIZONTAL);
        mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
        mTitleBar.addView(mRightLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRightButton = newBarButton(textColor);
        mRightButton.setVisibility(View.INVISIBLE);
        mTitleBar.addView(mRightButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleView.setText(getTitle());
    }

    private Button newBarButton(int textColor) {
        Button button = new Button(this);
        button.setBackgroundColor(0);
        button.setAllCaps(false);
        button.setMinWidth(getResources().getDimensionPixelSize(R.dimen.screens_title_bar_height));
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return button;
    }

    /* ------------------------------------------------------------------ content */

    @Override
    public void setContentView(int layoutResID) {
        mBodyLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mBodyLayout, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mBodyLayout.removeAllViews();
        mBodyLayout.addView(view, params);
    }

    /**
     * Lets the content start at the top of the screen, under the title bar.
     */
    public void setBodyNoPadding() {
        mBodyLayout.setPadding(0, 0, 0, 0);
    }

    /* ------------------------------------------------------------------ title */

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setTitle(int titleId, int color) {
        setTitle(titleId);
        if (color != 0) {
            setTitleTextColor(color);
        }
    }

    public void setTitleTextColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setTitleBackgroundColor(int color) {
        mTitleBar.setBackgroundColor(color);
    }

    /* ------------------------------------------------------------------ left button */

    public Button getLeftButton() {
        return mLeftButton;
    }

    /**
     * Shows the back arrow in the bar's text colour; a tap runs {@link #back()}.
     */
    public void setBackVisible() {
        setBackVisible(0, 0, 0);
    }

    /**
     * Shows the back button in white (for dark or coloured title bars); a tap runs back().
     */
    public void setBackWhiteVisible() {
        setBackVisible(0, getResources().getColor(R.color.screens_white), 0);
    }

    /**
     * Shows the back button with the given text and/or icon (the arrow when neither is given);
     * a tap runs back().
     */
    public void setBackVisible(int textId, int color, int iconId) {
        setLeftButtonOnClickListener(textId, color, iconId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    public void setBackVisibility(int visibility) {
        mLeftButton.setVisibility(visibility);
    }

    /**
     * Shows the left button as it is (the back arrow if it has nothing yet) with this listener.
     */
    public void setLeftButtonOnClickListener(View.OnClickListener listener) {
        if (TextUtils.isEmpty(mLeftButton.getText()) && mLeftButton.getCompoundDrawables()[0] == null) {
            mLeftButton.setText(R.string.screens_back_arrow);
        }
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(listener);
    }

    public void setLeftButtonOnClickListener(int textId, int color, int iconId, View.OnClickListener listener) {
        setLeftButtonOnClickListener(textId > 0 ? getString(textId) : null, color,
                iconId != 0 ? getResources().getDrawable(iconId) : null, listener);
    }

    public void setLeftButtonOnClickListener(String text, int color, Drawable icon, View.OnClickListener listener) {
        setButton(mLeftButton, text, color, icon);
        if (TextUtils.isEmpty(text) && icon == null) {
            mLeftButton.setText(R.string.screens_back_arrow);
        }
        mLeftButton.setOnClickListener(listener);
    }

    /* ------------------------------------------------------------------ right button */

    public Button getRightButton() {
        return mRightButton;
    }

    public void setRightButtonOnClickListener(int textId, int color, View.OnClickListener listener) {
        setButton(mRightButton, textId > 0 ? getString(textId) : null, color, null);
        mRightButton.setOnClickListener(listener);
    }

    /**
     * A right button with white text.
     */
    public void setRightWhitTextBtnOnClickListener(String text, View.OnClickListener listener) {
        setButton(mRightButton, text, getResources().getColor(R.color.screens_white), null);
        mRightButton.setOnClickListener(listener);
    }

    public void setRightButtonText(int textId) {
        mRightButton.setText(textId);
    }

    /**
     * Adds an icon button to the right part of the bar, before the right text button.
     */
    public ImageView addRightBtn(Drawable icon, View.OnClickListener listener) {
        ImageView button = new ImageView(this);
        int size = getResources().getDimensionPixelSize(R.dimen.screens_title_bar_height);
        int padding = size / 4;
        button.setPadding(padding, padding, padding, padding);
        button.setImageDrawable(icon);
        button.setOnClickListener(listener);
        mRightLayout.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    private void setButton(Button button, String text, int color, Drawable icon) {
        button.setText(text);
        if (color != 0) {
            button.setTextColor(color);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        button.setVisibility(View.VISIBLE);
    }
}
