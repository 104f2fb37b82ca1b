/*
 * Builds a single text view from two intent extras: a header naming the family when it is present,
 * a member count, then one line per member.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

import java.util.ArrayList;

/**
 * The members of the family given by the {@code INTENT_FAMILY} extra: their count and names, from
 * the {@code INTENT_ARRAY} user infos (the member query itself is the {@code INTENT_ACTION} extra).
 */
public class FamilyNumActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_family_members);
        setBackWhiteVisible();

        BLFamilyInfo familyInfo = (BLFamilyInfo) getIntent().getSerializableExtra("INTENT_FAMILY");
        ArrayList<BLGetUserInfoResult.UserInfo> userInfos = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");

        TextView textView = new TextView(this);
        if (familyInfo != null) {
            textView.setText(getString(R.string.screens_family_of, familyInfo.getName()));
            textView.append("\n");
        }
        // A missing list counts as zero members, so the count line is still shown.
        int count = userInfos != null ? userInfos.size() : 0;
        textView.append(getString(R.string.screens_family_member_count, count));
        if (userInfos != null) {
            for (BLGetUserInfoResult.UserInfo info : userInfos) {
                // Each member is shown by nickname, or by user id when the nickname is empty; for
                // example, a member with no nickname appears as its id.
                textView.append("\n" + (!TextUtils.isEmpty(info.getNickname()) ? info.getNickname() : info.getUserid()));
            }
        }
        setContentView(textView);
    }
}
