package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * First step of sign-up, opened by the log-in screen once the privacy terms are agreed: the way to
 * sign up, by e-mail ({@link SignUpByEmailFragmnet}).
 */
public class SignUpFragment extends AccountBaseFragemt {

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.sign_up_fragment_layout, container, false);
        Button emailBtn = (Button) contentView.findViewById(R.id.btn_sign_up_email);
        emailBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                ((AccountMainActivity) getActivity()).addFragment(new SignUpByEmailFragmnet(), false,
                        AccountMainActivity.BottomBar.Login);
            }
        });
        return contentView;
    }
}
