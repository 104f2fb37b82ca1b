/*
 * Hosts the country list in a full-screen frame and saves the chosen location to a family before
 * returning it. onCreate creates the list fragment (or reuses the restored one) and sets it as the
 * listener of a location client, which onDestroy releases. saveCountryInfo looks up the family.
 * With none stored, it returns the choice at once. Otherwise SaveLocationTask sends the family,
 * with the new location codes, to the cloud. On success it updates the local record, including the
 * version, and then returns the choice. A failure shows a toast and leaves the screen open.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.fragment.CountrySelectFragment;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.family.result.BLFamilyInfoResult;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;

/**
 * Picks a family's location: a country list ({@link CountrySelectFragment}), then a province and
 * city list when the country has them. The choice is saved to the family given by the
 * {@code INTENT_FAMILY_ID} extra (in the cloud and locally) and returned to the caller as the
 * {@code INTENT_VALUE} extra ({@link MatchCountryProvinceInfo}). The {@code INTENT_VALUE} extra
 * the caller passes marks the current location.
 */
public class CountrySelectActivity extends TitleActivity {

    /** Locates the phone for the country list's "current location" row; the list listens. */
    public AMapLocationClient locationClient;

    /**
     * May be null or empty; then the choice is only returned, never saved.
     */
    private String mFamilyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_family_location);
        setBackWhiteVisible();

        FrameLayout body = new FrameLayout(this);
        body.setId(R.id.body);
        setContentView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mFamilyId = getIntent().getStringExtra("INTENT_FAMILY_ID");

        // After a recreate, the fragment manager restores the fragment under this tag. Reusing it
        // makes the location client report to the instance on screen.
        CountrySelectFragment fragment = (CountrySelectFragment) getSupportFragmentManager()
                .findFragmentByTag("CountrySelectFragment");
        if (fragment == null) {
            fragment = new CountrySelectFragment();
            Bundle bundle = new Bundle();
            // The caller's current location is passed on to the list as it came; it may be null.
            bundle.putParcelable("INTENT_VALUE", getIntent().getParcelableExtra("INTENT_VALUE"));
            fragment.setArguments(bundle);
        }

        // Created on every onCreate and released in onDestroy, so each activity instance owns one
        // client.
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(mApplication.getDefaultOption());
        locationClient.setLocationListener(fragment);

        // On a recreate the restored fragment is already attached; committing it again would add a
        // second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.body, fragment, "CountrySelectFragment").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the client created in onCreate.
        locationClient.onDestroy();
    }

    /**
     * Saves the chosen location to the family, then returns it to the caller.
     */
    public void saveCountryInfo(MatchCountryProvinceInfo info) {
        // No id, no family manager, or no stored family all lead to a null familyInfo.
        BLFamilyInfo familyInfo = TextUtils.isEmpty(mFamilyId) || mApplication.mBLFamilyManager == null
                ? null : mApplication.mBLFamilyManager.queryFamilyInfo(mFamilyId);
        if (familyInfo == null) {
            // Nothing to save, so the choice goes straight back to the caller without a cloud
            // call.
            returnResult(info);
        } else {
            new SaveLocationTask(familyInfo, info).execute();
        }
    }

    /**
     * Returns RESULT_OK with the choice as the INTENT_VALUE extra and closes the screen.
     */
    private void returnResult(MatchCountryProvinceInfo info) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_VALUE", info);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Writes the location codes into the family (cloud first, then the local record with the new
     * family version, which later saves send). The local record keeps them as country/province/city
     * and, for getLocationObject, as the location JSON.
     */
    private class SaveLocationTask extends AsyncTask<Void, Void, BLFamilyInfoResult> {
        private final BLFamilyInfo mFamilyInfo;
        private final MatchCountryProvinceInfo mInfo;
        private BLProgressDialog mProgressDialog;

        SaveLocationTask(BLFamilyInfo familyInfo, MatchCountryProvinceInfo info) {
            mFamilyInfo = familyInfo;
            mInfo = info;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(CountrySelectActivity.this, R.string.screens_saving);
            mProgressDialog.show();
        }

        @Override
        protected BLFamilyInfoResult doInBackground(Void... params) {
            // Each level may be absent; for a country with no provinces, province and city stay
            // null.
            String country = mInfo.getCountryInfo() != null ? mInfo.getCountryInfo().getCode() : null;
            String province = mInfo.getProvincesInfo() != null ? mInfo.getProvincesInfo().getCode() : null;
            String city = mInfo.getCityInfo() != null ? mInfo.getCityInfo().getCode() : null;

            // Fully qualified because the SDK's parameter type has the same simple name as the
            // local BLFamilyInfo.
            cn.com.broadlink.family.params.BLFamilyInfo cloudInfo = new cn.com.broadlink.family.params.BLFamilyInfo();
            cloudInfo.setFamilyId(mFamilyInfo.getFamilyId());
            // Every field except the location codes is copied from the local record, so the modify
            // call resends the family as stored with only the location changed.
            cloudInfo.setFamilyVersion(mFamilyInfo.getFamilyVersion());
            cloudInfo.setFamilyIconPath(mFamilyInfo.getIconPath());
            cloudInfo.setFamilyName(mFamilyInfo.getName());
            cloudInfo.setFamilyDescription(mFamilyInfo.getDescription());
            cloudInfo.setFamilyPostcode(mFamilyInfo.getPostcode());
            cloudInfo.setFamilyMailaddress(mFamilyInfo.getAddress());
            cloudInfo.setFamilyCountry(country);
            cloudInfo.setFamilyProvince(province);
            cloudInfo.setFamilyCity(city);
            cloudInfo.setFamilyArea(mFamilyInfo.getArea());
            cloudInfo.setFamilyLimit(mFamilyInfo.getPermissions());
            cloudInfo.setFamilyLongitude((int) mFamilyInfo.getLongitude());
            cloudInfo.setFamilyLatitude((int) mFamilyInfo.getLatitude());
            cloudInfo.setFamilyOrder(mFamilyInfo.getOrderIndex());
            // Blocking cloud call on the background thread; its result decides whether the local
            // record changes.
            BLFamilyInfoResult result = BLFamily.modifyFamilyInfo(cloudInfo);

            // The local record is updated only on an error code of 0; a failed save leaves it as
            // it was.
            if (result != null && result.getError() == 0) {
                // The same codes are also kept as a JSON object with country, province and city
                // keys; fastjson's default serialisation leaves out keys whose value is null.
                JSONObject location = new JSONObject();
                location.put("country", country);
                location.put("province", province);
                location.put("city", city);
                mFamilyInfo.setCountry(country);
                mFamilyInfo.setProvince(province);
                mFamilyInfo.setCity(city);
                mFamilyInfo.setLocation(location.toJSONString());
                // The new version is taken from the returned family when present and written to
                // both version fields. If the returned family is missing, the old version stays.
                if (result.getFamilyInfo() != null) {
                    mFamilyInfo.setFamilyVersion(result.getFamilyInfo().getFamilyVersion());
                    mFamilyInfo.setVersion(result.getFamilyInfo().getFamilyVersion());
                }
                // Written on the background thread through the activity's database helper.
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLFamilyInfoResult result) {
            // Dismissed before the finishing check, so the dialog closes even if the screen is
            // going away.
            mProgressDialog.dismiss();
            // If the activity is already closing, it sets no result and shows no toast.
            if (isFinishing()) {
                return;
            }
            if (result != null && result.getError() == 0) {
                returnResult(mInfo);
            } else {
                // Shows the service's message when it sent one, else the generic save-failed text;
                // the screen stays open for another choice.
                BLCommonUtils.toastShow(CountrySelectActivity.this,
                        result != null && !TextUtils.isEmpty(result.getMsg()) ? result.getMsg()
                                : getString(R.string.screens_save_failed));
            }
        }
    }
}
