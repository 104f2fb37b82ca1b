/*
 * First step of email sign-up. The Next button is enabled only for a valid email address. Next
 * sends a registration verification code to that address off the UI thread. On success it pushes
 * SignUpInfoCompleteFragmnet with the email in INTENT_VALUE. A server error shows its message
 * under the field and turns the field red, and the next edit clears both.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SignUpByEmailFragmnet extends BaseFragment{
	private InputTextView mEmailView;
	private TextView mErrorHintView;
	private Button mNextBtn;
	private TextView mPrivacyStatement;
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.sign_up_by_eamil_layout, container,false);
		findView(contentView);
		setListener();
		initView();
		return contentView;
	}
	
	
	private void findView(View contentView) {
		mEmailView=(InputTextView) contentView.findViewById(R.id.account_email_view);
		mNextBtn=(Button) contentView.findViewById(R.id.btn_login);
		mErrorHintView=(TextView) contentView.findViewById(R.id.err_hint_view);
		mPrivacyStatement=(TextView) contentView.findViewById(R.id.privacy_statement_view);
	}
	
	private void setListener() {
		mEmailView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// The reset runs only when an error is showing, so ordinary typing does not
				// reapply the background each time.
				if (!TextUtils.isEmpty(mErrorHintView.getText().toString())) {
					mErrorHintView.setText(null);
					mEmailView.setBackgroundResource(R.drawable.input_bg_round_tran_gray);
				}
				
				if (s.length()<=0||!BLCommonUtils.isEmail(mEmailView.getTextString())) {
					mNextBtn.setEnabled(false);
				}else {
					mNextBtn.setEnabled(true);
				}
			}
		});
		
		mNextBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				String  email=	mEmailView.getTextString();
				GetVerifyCodeTask getVerifyCodeTask=new GetVerifyCodeTask();
				// Runs on the application's FULL_TASK_EXECUTOR instead of AsyncTask's default
				// executor.
				getVerifyCodeTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, email);
			}
		});
	}

	private void initView() {
		mEmailView.setTextHint(R.string.str_settings_safety_email);
		mEmailView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		String start=getString(R.string.str_start_privacy_statement);
		String end=getString(R.string.str_end_privacy_statement);
		// The link covers only the second string: with a 10-character start and an 8-character end
		// the span runs from 10 to 18.
		int start_=start.length();
		int end_=end.length()+start_;
		Spannable s = new SpannableString(start+end);
		s.setSpan(new Clickable(clickListener), start_, end_, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPrivacyStatement.setText(s);
		mPrivacyStatement.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private View.OnClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void doOnClick(View v) {
            Intent intent = new Intent();
            String url = BLApiUrls.PRIVACY_NOTICE;
            intent.putExtra("INTENT_TITLE", getString(R.string.str_title_privacy_statement));
            intent.putExtra("INTENT_URL", url);
            intent.setClass(getActivity(), BaseCordovaActivity.class);
            startActivity(intent);
        }
    };


	class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult>{
		BLProgressDialog blProgressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created with a null message, so the dialog shows no text.
			blProgressDialog= BLProgressDialog.createDialog(getActivity(), null);
			blProgressDialog.show();
		}
		@Override
		protected BLBaseResult doInBackground(String... params) {
			return BLAccount.sendRegVCode(params[0]);
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			// Dismissed before branching, so every outcome closes it.
			blProgressDialog.dismiss();
			if (result!=null&&result.getError()==0) {
				// The email handed on is read from the field again at completion, not taken from
				// the value sent.
				String  email=	mEmailView.getTextString();
				Bundle bundle=new Bundle();
				bundle.putString("INTENT_VALUE", email);
				SignUpInfoCompleteFragmnet infoCompleteFragmnet=new SignUpInfoCompleteFragmnet();
				infoCompleteFragmnet.setArguments(bundle);
				((AccountMainActivity)getActivity()).addFragment(infoCompleteFragmnet, false,AccountMainActivity.BottomBar.Login);
			}else if(result!=null){
				// A non-zero error code marks the field red and shows the mapped message under it
				// until the next edit.
				mEmailView.setBackgroundResource(R.drawable.input_bg_round_tran_red);
				mErrorHintView.setText(BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
			}else {
				// A null result means no response at all and is reported as a network error.
				BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
			}
		}
	}
	private class Clickable extends ClickableSpan {
		private View.OnClickListener mListener;

		public Clickable(View.OnClickListener l) {
			mListener = l;
		}

		@Override
		public void onClick(View v) {
			mListener.onClick(v);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Privacy link text uses the yellow colour with no underline.
			ds.setColor(getContext().getResources().getColor(R.color.bl_yellow_color));
			ds.setUnderlineText(false);
		}
	}
}
