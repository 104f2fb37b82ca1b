/*
 * Binds DelAccountFailedActivity's title, tip text and retry button to their layout views, and
 * clears those fields again in unbind.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.broadlink.econtrol.plus.R;

public class DelAccountFailedActivity_ViewBinding implements Unbinder {
    private DelAccountFailedActivity target;

    @UiThread
    public DelAccountFailedActivity_ViewBinding(DelAccountFailedActivity target) {
        // Searches from the window's decor view, so setContentView must have run first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DelAccountFailedActivity_ViewBinding(DelAccountFailedActivity target, View source) {
        this.target = target;

        // Each lookup throws when its ID is missing and names the quoted field in the message.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
        target.mTvFailTip = Utils.findRequiredViewAsType(source, R.id.tv_fail_tip, "field 'mTvFailTip'", TextView.class);
        target.mBtnTryAgain = Utils.findRequiredViewAsType(source, R.id.btn_try_again, "field 'mBtnTryAgain'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DelAccountFailedActivity target = this.target;
        // Unbinding twice throws. Clearing target first marks this binding as used.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvTitle = null;
        target.mTvFailTip = null;
        target.mBtnTryAgain = null;
    }
}
