/*
 * Shows a family's name and the stored peak-hour range, and lets the user change the range through
 * SelectHourActivity. The range is read from and written to the app-wide setting info via
 * AppContents and is not keyed by the family id, which here only supplies the name shown. Tapping
 * the hours opens the picker seeded with the stored start and end. A RESULT_OK answer is joined
 * back into one "start-end" string, stored and redrawn.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectHourActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * The local electricity price of the family given by the {@code INTENT_FAMILY_ID} extra: the
 * user's peak hours ("HH:mm-HH:mm"), picked with SelectHourActivity and stored where
 * DeviceConfigTask reads them for each new device that keeps peak hours.
 */
public class LocalElectricityActivity extends TitleActivity {

    /**
     * This request code lets onActivityResult tell the picker's answer apart from any other
     * result.
     */
    private static final int PICK_HOURS = 1;

    private TextView mHoursView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_local_electricity);
        setBackWhiteVisible();

        // When no family is found this is null, and the heading then shows an empty name.
        BLFamilyInfo family = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView familyView = new TextView(this);
        familyView.setText(getString(R.string.screens_family_of, family != null ? family.getName() : ""));
        layout.addView(familyView);
        mHoursView = new TextView(this);
        mHoursView.setPadding(0, padding, 0, padding);
        mHoursView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String[] hours = storedHours();
                Intent intent = new Intent(LocalElectricityActivity.this, SelectHourActivity.class);
                // With nothing stored, both ends start at 00:00.
                intent.putExtra("INTENT_START_TIME", hours != null ? hours[0] : "00:00");
                intent.putExtra("INTENT_END_TIME", hours != null ? hours[1] : "00:00");
                // the picker then refuses an end that is not after the start
                intent.putExtra("INTENT_ACTION", true);
                startActivityForResult(intent, PICK_HOURS);
            }
        });
        layout.addView(mHoursView);
        setContentView(layout);
        showHours();
    }

    /** The stored start and end, or null when none are stored. */
    private static String[] storedHours() {
        UserPeakTimeInfo info = AppContents.getSettingInfo().getPeakTimeInfo();
        // Splits the stored text at the dash, so "08:00-22:00" gives {"08:00", "22:00"}, with
        // index 0 the start and index 1 the end.
        return info == null || info.getPvetime() == null ? null : info.getPvetime().split("-");
    }

    private void showHours() {
        UserPeakTimeInfo info = AppContents.getSettingInfo().getPeakTimeInfo();
        // Falls back to the "not set" text when no range is stored, so the row still has a label
        // to tap.
        mHoursView.setText(getString(R.string.screens_peak_hours, info != null && info.getPvetime() != null
                ? info.getPvetime() : getString(R.string.str_settings_safety_unsetting)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_HOURS && resultCode == RESULT_OK && data != null) {
            // A fresh UserPeakTimeInfo replaces the stored one with only the range set on it;
            // picking 08:00 and 22:00 stores "08:00-22:00".
            UserPeakTimeInfo info = new UserPeakTimeInfo();
            info.setPvetime(data.getStringExtra("INTENT_START_TIME") + "-" + data.getStringExtra("INTENT_END_TIME"));
            AppContents.getSettingInfo().setPeakTimeInfo(info);
            // Redraws at once so the row shows the new range without reopening the screen.
            showHours();
        }
    }
}
