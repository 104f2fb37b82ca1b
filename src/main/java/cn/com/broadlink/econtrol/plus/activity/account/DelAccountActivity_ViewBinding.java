/*
 * Connects DelAccountActivity's view fields to the views in its layout and releases them again.
 * The constructor looks up each view ID once and stores the result in the matching field, and
 * unbind sets those same fields back to null. Both lists must stay in step with the @BindView
 * fields of the activity, or a field is left unset or is never cleared.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.com.broadlink.econtrol.plus.R;

public class DelAccountActivity_ViewBinding implements Unbinder {
    /**
     * The bound activity. It becomes null after unbind, which is how a second unbind is detected.
     */
    private DelAccountActivity target;

    @UiThread
    public DelAccountActivity_ViewBinding(DelAccountActivity target) {
        // Uses the window's decor view as the search root, so it can only find the views after
        // setContentView has run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DelAccountActivity_ViewBinding(DelAccountActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the ID is missing under source, naming the quoted
        // field in the message, and casts the view to the given class.
        target.mLlDestory = Utils.findRequiredViewAsType(source, R.id.ll_destory, "field 'mLlDestory'", LinearLayout.class);
        target.mTvDestoryTitle = Utils.findRequiredViewAsType(source, R.id.tv_destory_title, "field 'mTvDestoryTitle'", TextView.class);
        target.mTvDestoryTip = Utils.findRequiredViewAsType(source, R.id.tv_destory_tip, "field 'mTvDestoryTip'", TextView.class);
        target.mOneStepLayout = Utils.findRequiredViewAsType(source, R.id.one_step_layout, "field 'mOneStepLayout'", LinearLayout.class);
        target.mOneStepSuccess = Utils.findRequiredViewAsType(source, R.id.one_step_success, "field 'mOneStepSuccess'", ImageView.class);
        target.mOneStepLoading = Utils.findRequiredViewAsType(source, R.id.one_step_loading, "field 'mOneStepLoading'", ProgressBar.class);
        target.mTvStepOne = Utils.findRequiredViewAsType(source, R.id.tv_step_one, "field 'mTvStepOne'", TextView.class);
        // The two center lines are declared as plain View, so findRequiredView is used and no cast
        // is needed.
        target.mCenterLineOne = Utils.findRequiredView(source, R.id.center_line_one, "field 'mCenterLineOne'");
        target.mTwoStepLayout = Utils.findRequiredViewAsType(source, R.id.two_step_layout, "field 'mTwoStepLayout'", LinearLayout.class);
        target.mTwoStepSuccess = Utils.findRequiredViewAsType(source, R.id.two_step_success, "field 'mTwoStepSuccess'", ImageView.class);
        target.mTwoStepLoading = Utils.findRequiredViewAsType(source, R.id.two_step_loading, "field 'mTwoStepLoading'", ProgressBar.class);
        target.mTvStepTwo = Utils.findRequiredViewAsType(source, R.id.tv_step_two, "field 'mTvStepTwo'", TextView.class);
        target.mCenterLineTwo = Utils.findRequiredView(source, R.id.center_line_two, "field 'mCenterLineTwo'");
        target.mThreeStepLayout = Utils.findRequiredViewAsType(source, R.id.three_step_layout, "field 'mThreeStepLayout'", LinearLayout.class);
        target.mThreeStepSuccess = Utils.findRequiredViewAsType(source, R.id.three_step_success, "field 'mThreeStepSuccess'", ImageView.class);
        target.mThreeStepLoading = Utils.findRequiredViewAsType(source, R.id.three_step_loading, "field 'mThreeStepLoading'", ProgressBar.class);
        target.mTvStepThree = Utils.findRequiredViewAsType(source, R.id.tv_step_three, "field 'mTvStepThree'", TextView.class);
        target.mSuccLayout = Utils.findRequiredViewAsType(source, R.id.ll_destroy_suc, "field 'mSuccLayout'", LinearLayout.class);
        target.mSuccTip = Utils.findRequiredViewAsType(source, R.id.tv_suc_tip, "field 'mSuccTip'", TextView.class);
        target.mSuccCountDown = Utils.findRequiredViewAsType(source, R.id.tv_countdown, "field 'mSuccCountDown'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DelAccountActivity target = this.target;
        // A second call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so this binding no longer holds the
        // activity.
        this.target = null;

        // Nulling each field drops the activity's references to its views.
        target.mLlDestory = null;
        target.mTvDestoryTitle = null;
        target.mTvDestoryTip = null;
        target.mOneStepLayout = null;
        target.mOneStepSuccess = null;
        target.mOneStepLoading = null;
        target.mTvStepOne = null;
        target.mCenterLineOne = null;
        target.mTwoStepLayout = null;
        target.mTwoStepSuccess = null;
        target.mTwoStepLoading = null;
        target.mTvStepTwo = null;
        target.mCenterLineTwo = null;
        target.mThreeStepLayout = null;
        target.mThreeStepSuccess = null;
        target.mThreeStepLoading = null;
        target.mTvStepThree = null;
        target.mSuccLayout = null;
        target.mSuccTip = null;
        target.mSuccCountDown = null;
    }
}
