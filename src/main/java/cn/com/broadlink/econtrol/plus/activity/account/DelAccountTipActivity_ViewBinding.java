/*
 * Binds DelAccountTipActivity's phone and email buttons to their layout views, and nulls both
 * fields in unbind.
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

public class DelAccountTipActivity_ViewBinding implements Unbinder {
    private DelAccountTipActivity target;

    @UiThread
    public DelAccountTipActivity_ViewBinding(DelAccountTipActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DelAccountTipActivity_ViewBinding(DelAccountTipActivity target, View source) {
        this.target = target;

        target.mBtnMsgAuth = Utils.findRequiredViewAsType(source, R.id.btn_msg_auth, "field 'mBtnMsgAuth'", Button.class);
        // The email control is declared as a TextView, so the lookup casts it to TextView rather
        // than Button.
        target.mBtnEmailAuth = Utils.findRequiredViewAsType(source, R.id.btn_email_auth, "field 'mBtnEmailAuth'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DelAccountTipActivity target = this.target;
        // A second unbind throws IllegalStateException, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBtnMsgAuth = null;
        target.mBtnEmailAuth = null;
    }
}
