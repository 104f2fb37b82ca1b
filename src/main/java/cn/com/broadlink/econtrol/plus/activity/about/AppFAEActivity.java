package cn.com.broadlink.econtrol.plus.activity.about;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Contact page. The numbers and the email come from the layout text, entries with empty text are
 * hidden, and tapping a number opens the dialer.
 */
public class AppFAEActivity extends TitleActivity implements View.OnClickListener {
    /**
     * North America language Telephone
     */
    private TextView       mTvNorthAmericaNum;
    /**
     * Europe language Telephone
     */
    private TextView       mTvEuropeNum;
    /**
     * India and United Arab Emirates Phone
     */
    private TextView       mTvIndiaUsNum;
    /**
     * Other signs Telephone
     */
    private TextView       mTvOtherSignNum;
    /**
     * Latin America Telephone
     */
    private TextView       mTvLatinAmericanNum;
    /**
     * Mail
     */
    private TextView       mTvEmailAddress;
    /**
     * Australia and New Zealand language Telephone
     */
    private TextView       mTvAusNewNum;
    /**
     * China Telephone
     */
    private TextView       mTvChinaNum;
    /**
     * North America Linear Layout
     */
    private LinearLayout   mLLNorthAmerica;
    /**
     * Europe Linear Layout
     */
    private LinearLayout   mLLEurope;
    /**
     * India and United Arab Emirates Linear Layout
     */
    private LinearLayout   mLLIndiaUs;
    /**
     * Other signs Telephone Linear Layout
     */
    private LinearLayout   mLLOtherSign;
    /**
     * Latin America Linear Layout
     */
    private LinearLayout   mLLLatinAmerican;
    /**
     * Australia and New Zealand Linear Layout
     */
    private LinearLayout   mLLAusNew;
    /**
     * China language Linear Layout
     */
    private LinearLayout   mLLChina;
    /**
     * Mail Relative Layout
     */
    private RelativeLayout mRLEmail;
    /**
     * Telephone Relative Layout
     */
    private RelativeLayout mRLPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_fae);
        setTitle(R.string.common_me_about_contact);
        setBackWhiteVisible();
        findView();
        initView();
        setListener();
    }

    /**
     * Find View
     */
    private void findView() {
        mTvEmailAddress = (TextView) findViewById(R.id.tv_email_address);
        mTvNorthAmericaNum = (TextView) findViewById(R.id.tv_north_america_num);
        mTvEuropeNum = (TextView) findViewById(R.id.tv_europe_num);
        mTvIndiaUsNum = (TextView) findViewById(R.id.tv_india_us_num);
        mTvOtherSignNum = (TextView) findViewById(R.id.tv_other_sign_num);
        mTvLatinAmericanNum = (TextView) findViewById(R.id.tv_latin_american_num);
        mTvAusNewNum = (TextView) findViewById(R.id.tv_aus_new_num);
        mTvChinaNum = (TextView) findViewById(R.id.tv_china_num);
        //Relative Layout 
        mRLEmail = (RelativeLayout) findViewById(R.id.rl_email);
        mRLPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        //Linear Layout 
        mLLNorthAmerica = (LinearLayout) findViewById(R.id.ll_north_america);
        mLLEurope = (LinearLayout) findViewById(R.id.ll_europe);
        mLLIndiaUs = (LinearLayout) findViewById(R.id.ll_india_us);
        mLLOtherSign = (LinearLayout) findViewById(R.id.ll_other_sign);
        mLLLatinAmerican = (LinearLayout) findViewById(R.id.ll_latin_american);
        mLLAusNew = (LinearLayout) findViewById(R.id.ll_aus_new);
        mLLChina = (LinearLayout) findViewById(R.id.ll_china);
    }

    /**
     * Hide the entries without content
     */
    private void initView() {
        // This stays true only when all seven number fields are empty, and then the whole phone
        // section is hidden.
        boolean isPhoneEmpty = true;
        //Mail is empty, set it unvisible
        if (TextUtils.isEmpty(mTvEmailAddress.getText())) {
            // The email row is hidden on its own and does not affect isPhoneEmpty.
            mRLEmail.setVisibility(View.GONE);
        }
        //North America language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvNorthAmericaNum.getText())) {
            mLLNorthAmerica.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //Europe language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvEuropeNum.getText())) {
            mLLEurope.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //India and United Arab Emirates language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvIndiaUsNum.getText())) {
            mLLIndiaUs.setVisibility(View.GONE);
        } else {
            // The layout text only decides whether the row is shown. The text actually displayed
            // is rebuilt here from two string resources.
            String mailText = getString(R.string.common_me_about_contact_India_uae_number)
                              + getString(R.string.common_me_about_contact_India_uae_toll_free);
            // The suffix was just appended, so it is found, and mCount marks where it starts, e.g.
            // a 12-character number gives 12.
            int mCount = mailText.indexOf(getString(R.string.common_me_about_contact_India_uae_toll_free));
            if (mCount > -1){
                SpannableString mSpannableString = new SpannableString(mailText);
                // Only the suffix, from mCount to the end, is drawn in the hint colour.
                mSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_hint)), mCount,
                        mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvIndiaUsNum.setText(mSpannableString);
            }
            isPhoneEmpty = false;
        }
        //Other Signs language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvOtherSignNum.getText())) {
            mLLOtherSign.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //Latin America	language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvLatinAmericanNum.getText())) {
            mLLLatinAmerican.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //Australia and New Zealand language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvAusNewNum.getText())) {
            mLLAusNew.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //China language is empty,set it unvisible
        if (TextUtils.isEmpty(mTvChinaNum.getText())) {
            mLLChina.setVisibility(View.GONE);
        } else {
            isPhoneEmpty = false;
        }
        //No phone number at all, hide Telephone title
        if (isPhoneEmpty) {
            // With no number visible, the phone heading would stand alone, so it is hidden too.
            mRLPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Set the click event of button
     */
    private void setListener() {
        mTvNorthAmericaNum.setOnClickListener(this);
        mTvEuropeNum.setOnClickListener(this);
        mTvOtherSignNum.setOnClickListener(this);
        mTvLatinAmericanNum.setOnClickListener(this);
        mTvAusNewNum.setOnClickListener(this);
        mTvChinaNum.setOnClickListener(this);
        // The India row gets its own listener because its text carries the toll-free suffix, which
        // must not go into the tel: URI.
        mTvIndiaUsNum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int mCount = mTvIndiaUsNum.getText().toString().indexOf(getString(R.string.common_me_about_contact_India_uae_toll_free));
                // If the suffix is missing, for example after the text was replaced, the tap does
                // nothing.
                if(mCount > -1){
                    // Everything before the suffix is dialed, e.g. mCount 12 dials the first 12
                    // characters.
                    String phoneNum = mTvIndiaUsNum.getText().toString().substring(0, mCount);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNum));
                    startActivity(intent);
                }
            }
        });
        //e-mail copy address
        mTvEmailAddress.setOnClickListener(new OnSingleClickListener() {

            // ClipboardManager.setText is deprecated, hence the suppression.
            @SuppressWarnings("deprecation")
            @Override
            public void doOnClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(mTvEmailAddress.getText().toString());
                BLCommonUtils.toastShow(AppFAEActivity.this, R.string.common_general_successful_copy);
            }
        });
    }


    /**
     * Click the button to jump to your phone dial page
     */
    @Override
    public void onClick(View view) {
        // This listener is attached only to TextViews, so the cast holds. The full displayed text
        // goes into the URI as it is.
        String phoneNum = ((TextView) view).getText().toString();
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call and needs
        // no call permission.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

}
