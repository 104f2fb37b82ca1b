/*
 * Builds the "me" tab's view in code and keeps it in step with two pieces of state: the family
 * shown and whether the unread-messages line is visible. The home page pushes changes through
 * switchFamily, showBadgeView and hideBadgeView. Each one stores the value and calls refreshView,
 * which redraws only once the views exist. Values set before the view is built are therefore kept
 * and applied when it is. The entries open the family settings, account and security, and about
 * screens.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AboutUsActivity;
import cn.com.broadlink.econtrol.plus.activity.set.AccountAndSecurityActivity;
import cn.com.broadlink.econtrol.plus.activity.set.FamilySetActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * The home page's "me" tab: the signed-in user, the family shown and whether unread messages
 * are waiting (the badge the home page switches on and off), and the entries to account and
 * security, the family settings and about.
 */
public class MeHomeFragment extends BaseFragment {

    private TextView mUserView;
    private TextView mFamilyView;
    private TextView mMessageBadgeView;
    /**
     * The family whose name is shown and whose id the family settings entry sends; null leaves the
     * family line empty and makes a family settings tap do nothing.
     */
    private BLFamilyInfo mFamilyInfo;
    /**
     * Whether the unread-messages line is visible; replaced by the home page's own flag when the
     * view is built.
     */
    private boolean mShowBadge;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = BLCommonUtils.dip2px(getActivity(), 16);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mUserView = new TextView(getActivity());
        mUserView.setTextSize(20);
        layout.addView(mUserView);

        mFamilyView = new TextView(getActivity());
        layout.addView(mFamilyView);

        TextView familySetView = new TextView(getActivity());
        familySetView.setText(R.string.screens_family_settings);
        familySetView.setPadding(0, padding, 0, padding);
        familySetView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mFamilyInfo != null) {
                    Intent intent = new Intent(getActivity(), FamilySetActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mFamilyInfo.getFamilyId());
                    // the home page takes the changed family back (request 4)
                    getActivity().startActivityForResult(intent, 4);
                }
            }
        });
        layout.addView(familySetView);

        mMessageBadgeView = new TextView(getActivity());
        mMessageBadgeView.setText(R.string.screens_unread_messages);
        layout.addView(mMessageBadgeView);

        addEntry(layout, R.string.screens_account_security, AccountAndSecurityActivity.class);

        TextView aboutView = new TextView(getActivity());
        aboutView.setId(R.id.me_about_view);
        aboutView.setText(R.string.str_settings_about);
        aboutView.setPadding(0, padding, 0, padding);
        aboutView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
            }
        });
        layout.addView(aboutView);

        // When hosted by the home page, its flag replaces whatever showBadgeView or hideBadgeView
        // stored earlier; under any other activity the stored value is kept.
        if (getActivity() instanceof HomePageActivity) {
            mShowBadge = ((HomePageActivity) getActivity()).getShowMessageTip();
        }
        // A family set through switchFamily before the view was built takes priority; only when
        // none was set does the home page's current family fill in.
        if (mFamilyInfo == null) {
            mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        }
        // Runs after every view field is assigned, since refreshView writes all three text views.
        refreshView();
        return layout;
    }

    private void addEntry(LinearLayout layout, int textId, final Class<?> activityClass) {
        TextView entryView = new TextView(getActivity());
        int padding = BLCommonUtils.dip2px(getActivity(), 12);
        entryView.setPadding(0, padding, 0, padding);
        entryView.setText(textId);
        entryView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(getActivity(), activityClass));
            }
        });
        layout.addView(entryView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the user info each time the tab resumes, so a nickname changed on another
        // screen shows on return.
        refreshView();
    }

    public void switchFamily(BLFamilyInfo familyInfo) {
        mFamilyInfo = familyInfo;
        refreshView();
    }

    public void showBadgeView() {
        mShowBadge = true;
        refreshView();
    }

    public void hideBadgeView() {
        mShowBadge = false;
        refreshView();
    }

    /**
     * Returns early while mUserView is null, that is before setContentView has run; the stored
     * fields are then applied by the refresh at the end of setContentView.
     */
    private void refreshView() {
        if (mUserView == null) {
            return;
        }
        String nickName = AppContents.getUserInfo().getUserNickName();
        // An empty or null nickname falls back to the account's user name; for example, nickname
        // "" and user name "user01" shows "user01".
        mUserView.setText(!TextUtils.isEmpty(nickName) ? nickName : AppContents.getUserInfo().getUserName());
        // With no family the line is cleared; otherwise the family name is formatted into the
        // current-family string.
        mFamilyView.setText(mFamilyInfo != null ? getString(R.string.screens_current_family, mFamilyInfo.getName()) : null);
        // GONE rather than INVISIBLE, so the hidden line takes no space and the entries below move
        // up.
        mMessageBadgeView.setVisibility(mShowBadge ? View.VISIBLE : View.GONE);
    }
}
