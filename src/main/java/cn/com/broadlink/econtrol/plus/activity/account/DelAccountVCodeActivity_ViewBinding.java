/*
 * Binds the activity's six view fields to views found by id and clears them again on unbind. The
 * first constructor searches from the window's decor view; the second accepts any root view.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.broadlink.econtrol.plus.R;

public class DelAccountVCodeActivity_ViewBinding implements Unbinder {
  private DelAccountVCodeActivity target;

  @UiThread
  public DelAccountVCodeActivity_ViewBinding(DelAccountVCodeActivity target) {
    // The decor view is the root of the whole window, so any id in the content layout is found
    // from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DelAccountVCodeActivity_ViewBinding(DelAccountVCodeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is missing or the view
    // has another type, so the layout must contain all six ids.
    target.mTvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTip'", TextView.class);
    target.mTimeHintView = Utils.findRequiredViewAsType(source, R.id.time_hint_view, "field 'mTimeHintView'", TextView.class);
    target.mTvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'mTvError'", TextView.class);
    target.mBtNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtNext'", Button.class);
    target.mVerifyCodeBtn = Utils.findRequiredViewAsType(source, R.id.reget_verity_code, "field 'mVerifyCodeBtn'", Button.class);
    target.mVerifyCodeView = Utils.findRequiredViewAsType(source, R.id.verify_code, "field 'mVerifyCodeView'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DelAccountVCodeActivity target = this.target;
    // A second unbind call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first, so the binding no longer holds the activity once the fields are
    // cleared.
    this.target = null;

    target.mTvTip = null;
    target.mTimeHintView = null;
    target.mTvError = null;
    target.mBtNext = null;
    target.mVerifyCodeBtn = null;
    target.mVerifyCodeView = null;
  }
}
