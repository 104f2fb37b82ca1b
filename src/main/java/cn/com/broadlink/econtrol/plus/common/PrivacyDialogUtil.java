/*
 * Builds the first-launch privacy prompt. It loads the prompt text and two link phrases from
 * resources, and makes each phrase a tappable span that opens a web page screen with a title and
 * URL. It then shows the styled text in a two-button alert whose clicks go to the caller's
 * listener. A preference stored under SHOW_PRICY_DIALOG answers whether the prompt was already
 * shown; nothing in this class writes that preference.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLAlert;

public class PrivacyDialogUtil {
    /**
     * Preference key read by isHasShowDialog.
     */
    public static final String SHOW_PRICY_DIALOG = "show_pricy_dialog";

    /**
     * 判断是否已经显示过隐私弹窗
     *
     * @param context 本应用程序的上下文
     */
    public static boolean isHasShowDialog(Context context) {
        // Defaults to false when the key was never stored, so a fresh install counts as not yet
        // shown.
        return BLPreferencesUtils.getBoolean(context, SHOW_PRICY_DIALOG, false);
    }

    public static void showPricyDialog(final Context context,BLAlert.DialogOnClickListener dialogOnClickListener) {

        String content = context.getString(R.string.common_pop_up_first_privacy_content);
        String str_service = context.getString(R.string.common_pop_up_first_user_agreement);
        String str_policy = context.getString(R.string.common_pop_up_first_privacy_policy);


        // Span for the privacy policy phrase. A tap starts BaseCordovaActivity with the policy URL
        // and title in the INTENT_URL and INTENT_TITLE extras.
        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //去掉点击后的高亮
                avoidHintColor(context, widget);
                Intent intent = new Intent();
                String url = BLApiUrls.PRIVACY_NOTICE;
                intent.putExtra("INTENT_TITLE", context.getString(R.string.str_title_privacy_statement));
                intent.putExtra("INTENT_URL", url);
                intent.setClass(context, BaseCordovaActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the phrase in button_orange instead of the default link color.
                ds.setColor(context.getResources().getColor(R.color.button_orange));
                //去掉下划线
                ds.setUnderlineText(false);
            }

        };

        // Span for the user agreement phrase. It works like the policy span but passes the
        // agreement URL and title.
        ClickableSpan clickableSpanService = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //去掉点击后的高亮
                avoidHintColor(context, widget);
                Intent intent = new Intent();
                intent.putExtra("INTENT_URL", BLApiUrls.USER_AGREEMENT);
                intent.putExtra("INTENT_TITLE", context.getString(R.string.str_user_agree));
                intent.setClass(context, BaseCordovaActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.button_orange));
                //去掉下划线
                ds.setUnderlineText(false);
            }

        };
        SpannableString spannableStringText = new SpannableString(content);
        //寻找用户服务的索引
        int indexS = content.indexOf(str_service);
        //寻找隐私政策的索引
        int indexP = content.indexOf(str_policy, indexS);
        // SPAN_INCLUSIVE_EXCLUSIVE covers [start, end). With indexS 10 and a 6-character phrase,
        // the span covers characters 10 to 15.
        spannableStringText.setSpan(clickableSpanService, indexS, indexS + str_service.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringText.setSpan(clickableSpanPolicy, indexP, indexP + str_policy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The title is empty, and the agree and exit labels become the two buttons. The caller's
        // listener receives the button clicks.
        BLAlert.showTitleAlert(context,"",spannableStringText,context.getString(R.string.common_pop_up_first_agree),context.getString(R.string.common_pop_up_exit), dialogOnClickListener);
    }

    /**
     * Sets the TextView's highlight color to transparent so a tapped span keeps no colored
     * background. Views that are not TextViews are left unchanged.
     */
    private static void avoidHintColor(Context context, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(context.getResources().getColor(
                    android.R.color.transparent));
        }
    }

}
