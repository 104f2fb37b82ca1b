/*
 * Lets the user pick a set-top-box provider for their area, then downloads infrared codes before
 * opening the matching screen. On creation it reads the device, room, brand and icon extras, uses
 * the family's country to decide whether the list is shown, and starts a one-shot location
 * request. The location result fills mProvice and mCity, which are resolved to province and city
 * records from the local database or, when it lacks them, by downloading both lists first. The
 * provider list is queried only after that, because QueryBrandListTask reads mProvinceInfo and
 * mCityInfo. Tapping a provider runs GetIrTreeTask, which fetches the brand's code tree and up to
 * three code sets and hands them to RMNewStbMatchActivity, while the address button lets the user
 * pick another place, which is saved and triggers a fresh provider query.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfoNewResult;
import cn.com.broadlink.econtrol.plus.http.data.PrivateDataProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceNewResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserPrivateDateGetParam;
import cn.com.broadlink.econtrol.plus.http.data.UserPrivateDateGetResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements AMapLocationListener so the client started in initLocation reports back through
 * onLocationChanged.
 */
public class RMStbBrandListActivity extends TitleActivity implements AMapLocationListener {

    private ListView mBrandListView;

    private String mModuleName;

    private String mIconPath;

    private BLDeviceInfo mDeviceInfo;

    private BLRoomInfo mRoomInfo;

    private BLRmBrandInfo mRmBrandInfo;

    private ProviderAdapter mProviderAdapter;

    private int mModuleType;

    private Button mAddressBtn;

    private BLProgressDialog mProgressDialog;

    /**
     * Province in use, built from the located name, the downloaded lists or the address screen.
     * QueryBrandListTask reads its code and id, and QueryProvinceAndCityTask writes it from a
     * background thread.
     */
    private ProvinceInfo mProvinceInfo;

    /**
     * Starts from the INTENT_CROP_Y extra and is replaced by the location lookup or the address
     * screen. Its code and id feed the provider request.
     */
    private CityInfo mCityInfo;

    private TextView mTOPboxUnSupportView;

    private LinearLayout mTOPboxSupportView;

    /**
     * Non-null while a location client exists. initLocation uses this to create only one client,
     * and onDestroy releases it and clears it.
     */
    public AMapLocationClient locationClient = null;

    /**
     * Last private provider list parsed by QueryBrandListTask. It holds entries for every saved
     * place, not only the current one.
     */
    private ArrayList<PrivateDataProviderInfo> mPrivateDataProviderList;

    /**
     * Backs ProviderAdapter directly, so it is cleared and refilled in place rather than replaced.
     * Item clicks index into it.
     */
    private ArrayList<RmStbProviderInfo>       mProviderList    = new ArrayList<RmStbProviderInfo>();

    /**
     * Located province name with 省 removed, looked up by name in the province table.
     */
    private String                             mProvice;

    /**
     * Located city name with 市 removed. It is converted to pinyin before the city table lookup.
     */
    private String                             mCity;

    /**
     * Holds the last chosen address as JSON under the ProvinceInfo and CityInfo keys, written in
     * onActivityResult.
     */
    private SharedPreferences                  mSharedPreferences;

    /**
     * Kept so onDestroy can dismiss this task's progress dialog.
     */
    private QueryProvinceAndCityTask           mProvinceCityTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_brand_list_layout);
        setTitle(R.string.str_devices_set_top_box_brand);
        setBackWhiteVisible();
        mSharedPreferences = getSharedPreferences("rm_stb_address", MODE_PRIVATE);
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mRmBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        // Shared dialog: initLocation shows it and onLocationChanged dismisses it.
        mProgressDialog = BLProgressDialog.createDialog(this, null);
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        findView();
        setListener();
        init();
        // Runs last because it calls mProgressDialog.show(), which needs the dialog created above.
        initLocation();
    }

    private void findView() {
        mAddressBtn = (Button) findViewById(R.id.btn_address);
        mBrandListView = (ListView) findViewById(R.id.brand_listview);
        mTOPboxUnSupportView = (TextView) findViewById(R.id.topbox_doest_support_view);
        mTOPboxSupportView = (LinearLayout) findViewById(R.id.topbox_support_layout);
    }

    private void setListener() {
        mAddressBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toSelectProvinceActivity();
            }
        });
        mBrandListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes mProviderList, the same list the adapter wraps, so it matches
                // the tapped row.
                new GetIrTreeTask(RMStbBrandListActivity.this, mProviderList.get(position)).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    /**
     * Forwards every extra received in onCreate, plus the chosen provider, the downloaded code
     * tree and the current province and city, to RMNewStbMatchActivity. Province goes under
     * INTENT_CROP_X and city under INTENT_CROP_Y.
     */
    private void selectStbBrandActivity(RmStbProviderInfo info, RmIrTreeResult data) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROVIDER", info);
        intent.putExtra("INTENT_DATA", data);
        intent.putExtra("INTENT_CROP_Y", mCityInfo);
        intent.putExtra("INTENT_CROP_X", mProvinceInfo);
        intent.putExtra("INTENT_NAME", mModuleName);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        intent.putExtra("INTENT_CAT", mRmBrandInfo);
        intent.setClass(this, RMNewStbMatchActivity.class);
        startActivity(intent);
    }

    private void init() {

        // Only country "1" gets the provider list. For others (or no place), only the unsupported
        // message is shown, and the list view never gets an adapter.
        if (HomePageActivity.mBlFamilyInfo.getLocationObject() != null && "1".equals(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry())) {
            mTOPboxUnSupportView.setVisibility(View.GONE);
            mTOPboxSupportView.setVisibility(View.VISIBLE);
            // The adapter wraps mProviderList itself, so later refills appear after
            // notifyDataSetChanged.
            mProviderAdapter = new ProviderAdapter(mProviderList);
            mBrandListView.setAdapter(mProviderAdapter);
        } else {
            mTOPboxUnSupportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows each provider as one 16sp text row of fixed height.
     */
    class ProviderAdapter extends ArrayAdapter<RmStbProviderInfo> {
        /**
         * 45dp converted to pixels once per adapter and used as each row's height.
         */
        public int viewhHeight = BLCommonUtils.dip2px(RMStbBrandListActivity.this, 45);

        public ProviderAdapter(List<RmStbProviderInfo> list) {
            super(RMStbBrandListActivity.this, 0, 0, list);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new LinearLayout holding one TextView on every call. convertView is not
            // reused.
            LinearLayout ll = new LinearLayout(RMStbBrandListActivity.this);
            TextView textView = new TextView(RMStbBrandListActivity.this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewhHeight));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(RMStbBrandListActivity.this.getResources().getColor(R.color.bl_black_color));
            ll.addView(textView);

            // getItem reads from mProviderList through ArrayAdapter.
            textView.setText(getItem(position).getProvidername());
            return ll;
        }
    }

    /**
     * Static, with a weak reference to the activity. It fetches the code tree for the brand passed
     * in INTENT_CAT, not for the provider. The provider is kept only to forward it and to retry
     * with it.
     */
    private static class GetIrTreeTask extends AsyncTask<Void, Void, RmIrTreeResult> {

        private final WeakReference<RMStbBrandListActivity> mReference;

        private BLProgressDialog                           mProgressDialog;

        private RmStbProviderInfo                          mProviderInfo;

        private GetIrTreeTask(RMStbBrandListActivity activity, RmStbProviderInfo info) {
            mReference = new WeakReference<RMStbBrandListActivity>(activity);
            mProviderInfo = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the task's own dialog, separate from the activity's, which onPostExecute
            // dismisses.
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected RmIrTreeResult doInBackground(Void... params) {
            BLIRServicePresenter presenter = new BLIRServicePresenter(mReference.get());

            // The tree request uses the brand type and id. A null result, a non-zero error or an
            // empty hot id list ends the task with null, which onPostExecute turns into the retry
            // dialog.
            RmIrTreeResult irTreeResult = presenter.getIrCodeTree(mReference.get().mRmBrandInfo.getType(), mReference.get().mRmBrandInfo.getBrandid());
            if (irTreeResult == null || irTreeResult.getError() != 0 || irTreeResult.getRespbody().getHotircode().getIrcodeid() == null
                    || irTreeResult.getRespbody().getHotircode().getIrcodeid().size() <= 0) {
                return null;
            }
            // download the codes of at most three ids, hot codes first
            Map hotCodeMap = new HashMap<>();
            // Example: hot ids [a, b, c, d] downloads a, b and c, then stops. Hot ids [a]
            // downloads only a, and the no-byte list fills the rest.
            for (String id : irTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                RmTvCodeInfoResult codeInfoResult = presenter.getIrCode(id);
                // One failed code download fails the whole task, even if other codes already
                // arrived.
                if (codeInfoResult == null) {
                    return null;
                }
                // Copies the function list so the map holds its own list for each id.
                hotCodeMap.put(id, new ArrayList<>(codeInfoResult.getFunctionList()));
                if (hotCodeMap.size() == 3) {
                    break;
                }
            }
            // Hot codes are attached before the early return below, so a result with three hot
            // codes, or with no no-byte ids, still carries them.
            irTreeResult.getRespbody().getHotircode().setCode(hotCodeMap);
            // Returns here when there are no no-byte ids or when three hot codes are already
            // present.
            if (irTreeResult.getRespbody().getNobyteircode() == null || irTreeResult.getRespbody().getNobyteircode().getIrcodeid() == null
                    || irTreeResult.getRespbody().getNobyteircode().getIrcodeid().isEmpty() || hotCodeMap.size() >= 3) {
                return irTreeResult;
            }
            Map noByteCodeMap = new HashMap<>();
            for (String id : irTreeResult.getRespbody().getNobyteircode().getIrcodeid()) {
                RmTvCodeInfoResult codeInfoResult = presenter.getIrCode(id);
                if (codeInfoResult == null) {
                    return null;
                }
                noByteCodeMap.put(id, new ArrayList<>(codeInfoResult.getFunctionList()));
                // Counts both maps. With hot [a, b] and no-byte [c, d, e], only c is downloaded.
                if (hotCodeMap.size() + noByteCodeMap.size() == 3) {
                    break;
                }
            }
            // With an empty match tree, every no-byte id is appended to the hot id list, but only
            // the codes downloaded above enter the hot code map. Otherwise the downloaded codes
            // stay with the no-byte section.
            if (irTreeResult.getRespbody().getMatchtree().getCodeList() == null || irTreeResult.getRespbody().getMatchtree().getCodeList().size() == 0) {
                irTreeResult.getRespbody().getHotircode().getIrcodeid().addAll(irTreeResult.getRespbody().getNobyteircode().getIrcodeid());
                irTreeResult.getRespbody().getHotircode().getCode().putAll(noByteCodeMap);
            } else {
                irTreeResult.getRespbody().getNobyteircode().setCode(noByteCodeMap);
            }
            return irTreeResult;
        }

        @Override
        protected void onPostExecute(RmIrTreeResult result) {
            super.onPostExecute(result);
            RMStbBrandListActivity activity = mReference.get();
            // If the activity is gone, nothing is shown and this task's dialog is not dismissed
            // here.
            if (activity == null) {
                return;
            }
            mProgressDialog.dismiss();
            // Repeats the background success check. Success opens the match screen with the tapped
            // provider and the filled result.
            if (result == null || result.getError() != 0) {
                BLAlert.showDilog(activity, null, activity.getString(R.string.str_rm_code_download_fail_hint), activity.getString(R.string.str_common_try_again), activity.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Retry starts a new task for the same provider, reading the activity
                        // again from the weak reference.
                        new GetIrTreeTask(mReference.get(), mProviderInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                });
            } else {
                activity.selectStbBrandActivity(mProviderInfo, result);
            }
        }
    }

    /**
     * Inner task that reads mProvinceInfo and mCityInfo and refills mProviderList. Every caller
     * starts it after both of those are set.
     */
    class QueryBrandListTask extends AsyncTask<Void, Void, RmStbProviderInfoResult> {

        BLProgressDialog         progressDialog;

        RmStbProviderInfoResult providerResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbBrandListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected RmStbProviderInfoResult doInBackground(Void... params) {
            try {
                // The header carries session, user id, language, license id, a timestamp in whole
                // seconds and the family's country.
                UserHeadParam head = new UserHeadParam();
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setLanguage(BLCommonUtils.getLanguage());
                head.setLicenseid(BLLet.getLicenseId());
                head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                head.setLocate(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
                JSONObject jsonObject = new JSONObject();
                // The country code is fixed at 1. Province and city codes come from the records
                // set before the task starts.
                jsonObject.put("countrycode", "1");
                jsonObject.put("provincecode", mProvinceInfo.getProvincecode());
                jsonObject.put("citycode", mCityInfo.getCitycode());
                String json = jsonObject.toString();
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(RMStbBrandListActivity.this);
                // Signs the URL with its query string removed. The regex deletes from the first ?
                // to the end, so .../list?a=b becomes .../list.
                head.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST().replaceAll("\\?.+", ""), null);
                providerResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST(), head, json, RmStbProviderInfoResult.class);
                // Private providers are merged only when the cloud call succeeded and returned a
                // provider array.
                if (providerResult != null && providerResult.getError() == 0 && providerResult.getProviderinfo() != null) {

                    // append the user's own providers saved for this province and city
                    UserPrivateDateGetResult userPrivateDateGetResult = getUserPrivateDateGetResult();
                    if (userPrivateDateGetResult != null && userPrivateDateGetResult.getError() == 0 && userPrivateDateGetResult.getData() != null) {
                        try {
                            // Any parse error or null field in the private data is swallowed,
                            // leaving the cloud list as it is.
                            mPrivateDataProviderList = (ArrayList<PrivateDataProviderInfo>) JSON.parseArray(userPrivateDateGetResult.getData(), PrivateDataProviderInfo.class);
                            for (PrivateDataProviderInfo providerInfo : mPrivateDataProviderList) {
                                // Only entries saved for the current province id and city id are
                                // appended, after the cloud providers.
                                if (providerInfo.getProvinceInfoId() == mProvinceInfo.getProvinceid() && providerInfo.getCityInfoId() == mCityInfo.getCityid()) {
                                    providerResult.getProviderinfo().addAll(providerInfo.getProviderList());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return providerResult;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(RmStbProviderInfoResult result) {
            super.onPostExecute(result);

            // Dismissed on every outcome, success or failure.
            progressDialog.dismiss();

            if (result != null && result.getError() == 0) {
                // Cleared and refilled in place because the adapter holds this list. A failed
                // query keeps the old rows.
                mProviderList.clear();
                if (result.getProviderinfo() != null) {
                    mProviderList.addAll(result.getProviderinfo());
                }
                // outside China (init) the list has no adapter
                if (mProviderAdapter != null) mProviderAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Looks up the province by the located name and returns the first match's own id. Returns null
     * if nothing matches or the query throws.
     */
    private Long getProviceId() {
        try {
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryProvinceListByName(mProvice);
            if (!list.isEmpty()) {
                return list.get(0).getMyId();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getProviceId, but returns the province code sent in requests.
     */
    private String getProviceCode() {
        try {
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryProvinceListByName(mProvice);
            if (!list.isEmpty()) {
                return list.get(0).getProvincecode();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Long getCityId() {
        try {
            // The city query takes a pinyin name and is scoped to mProvinceInfo's province id, so
            // mProvinceInfo must be set before this call.
            String name = HanziToPinyin.getInstance().pinyin(mCity);
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryCityList(name, mProvinceInfo.getProvinceid());
            if (!list.isEmpty()) {
                return list.get(0).getMyId();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getCityId, but returns the city code sent in the provider request.
     */
    private String getCityCode() {
        try {
            String name = HanziToPinyin.getInstance().pinyin(mCity);
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryCityList(name, mProvinceInfo.getProvinceid());
            if (!list.isEmpty()) {
                return list.get(0).getCitycode();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the local province table has any row. A database error also yields true, so the
     * caller tries the local lookups instead of downloading.
     */
    private boolean hasProvinceList() {
        try {
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryProvinceAllList();
            if (!list.isEmpty()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Checks only the cities of mProvinceInfo's province. As above, a database error counts as
     * present.
     */
    private boolean hasCityList() {
        try {
            ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> list = infoDao.queryAllCityList(mProvinceInfo.getProvinceid());
            if (!list.isEmpty()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Runs when the local tables lack data. Downloads the province list, then the cities of the
     * located province, stores both, and builds mProvinceInfo and mCityInfo from the stored rows.
     */
    private class QueryProvinceAndCityTask extends AsyncTask<Void, Void, CityInfoNewResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbBrandListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CityInfoNewResult doInBackground(Void... params) {
            try {
                UserHeadParam head = new UserHeadParam();
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setLanguage(BLCommonUtils.getLanguage());
                head.setLicenseid(BLLet.getLicenseId());
                head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                // Both requests go to the provinces URL and are told apart by the type field.
                String countryCode = "1";
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "getprovince");
                jsonObject.put("countrycode", countryCode);
                String json = jsonObject.toString();
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(RMStbBrandListActivity.this);
                head.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
                ProvinceNewResult provinceResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), head, json, ProvinceNewResult.class);
                if (provinceResult != null && provinceResult.getError() == 0 && provinceResult.getData() != null) {
                    ProvinceCityInfoDao infoDao = new ProvinceCityInfoDao(getHelper());
                    // Provinces are stored first so getProviceId and getProviceCode can resolve
                    // the located name against them.
                    infoDao.createProvinceList(provinceResult.getData());
                    mProvinceInfo = new ProvinceInfo();
                    mProvinceInfo.setProvince(mProvice);
                    mProvinceInfo.setProvinceid(getProviceId());
                    mProvinceInfo.setProvincecode(getProviceCode());
                    jsonObject = new JSONObject();
                    jsonObject.put("type", "getcity");
                    jsonObject.put("countrycode", countryCode);
                    jsonObject.put("provincecode", mProvinceInfo.getProvincecode());
                    json = jsonObject.toString();
                    // Reuses the header and signature from the province request.
                    CityInfoNewResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), head, json, CityInfoNewResult.class);
                    if (result != null && result.getError() == 0) {
                        // Cities are stored under the province id just resolved, so getCityId and
                        // getCityCode can find them.
                        infoDao.createCityList(result.getData(), mProvinceInfo.getProvinceid());
                        mCityInfo = new CityInfo();
                        mCityInfo.setCity(mCity);
                        mCityInfo.setCityid(getCityId());
                        mCityInfo.setCitycode(getCityCode());
                    }
                    // Returns the city result even when it failed. Only a failed province request
                    // or an exception gives null.
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CityInfoNewResult result) {
            super.onPostExecute(result);

            // Returns before touching the dialog or views if the activity is finishing. onDestroy
            // dismisses the dialog in that case.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                initView();
                // The provider query starts only after both requests succeeded.
                new QueryBrandListTask().execute();
            }
        }
    }

    /**
     * Starts one location request with the application's default options. The client check stops
     * repeated calls from creating another client, and mProgressDialog stays up until
     * onLocationChanged.
     */
    public void initLocation() {
        if (locationClient == null) {
            mProgressDialog.show();
            locationClient = new AMapLocationClient(getApplicationContext());
            locationClient.setLocationOption(mApplication.getDefaultOption());
            locationClient.setLocationListener(this);
            locationClient.startLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This task's onPostExecute returns early while finishing without dismissing its dialog,
        // so the dialog is dismissed here.
        if (mProvinceCityTask != null && mProvinceCityTask.progressDialog != null) {
            mProvinceCityTask.progressDialog.dismiss();
        }
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Ignored while finishing. Otherwise the dialog is dismissed for every result.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (location != null && location.getErrorCode() == 0) {
            String province = location.getProvince();
            String city = location.getCity();

            if (province != null) {
                // A null name leaves the previous value in place, so the lookups below may use an
                // older name.
                mProvice = province.replace("省", "");
            }
            if (city != null) {
                mCity = city.replace("市", "");
            }
            // Local path: if provinces and this province's cities are already stored, the records
            // are built from the database and the provider query starts at once.
            if (hasProvinceList()) {
                mProvinceInfo = new ProvinceInfo();
                mProvinceInfo.setProvince(mProvice);
                mProvinceInfo.setProvinceid(getProviceId());
                mProvinceInfo.setProvincecode(getProviceCode());
                if (hasCityList()) {
                    mCityInfo = new CityInfo();
                    mCityInfo.setCity(mCity);
                    mCityInfo.setCityid(getCityId());
                    mCityInfo.setCitycode(getCityCode());
                    initView();
                    new QueryBrandListTask().execute();
                    return;
                }
            }
            // Reached on error code 0 when either table is empty. The task rebuilds both records
            // after downloading.
            mProvinceCityTask = new QueryProvinceAndCityTask();
            mProvinceCityTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else if (location != null && (location.getErrorCode() == 12 || location.getErrorCode() == 13)) {
            BLCommonUtils.toastShow(this, R.string.str_error_locate_permission);
            return;
        }
    }

    /**
     * Opens the address chooser with the current province and city. Request code 0x05 is matched
     * in onActivityResult.
     */
    private void toSelectProvinceActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CROP_X", mProvinceInfo);
        intent.putExtra("INTENT_CROP_Y", mCityInfo);
        intent.setClass(this, RMStbAddressChooseActivity.class);
        startActivityForResult(intent, 0x05);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for that request replaces the place. The new pair is saved as JSON,
        // the label is updated and the provider list reloads.
        if (requestCode == 0x05 && resultCode == Activity.RESULT_OK) {
            mProvinceInfo = (ProvinceInfo) data.getSerializableExtra("INTENT_CROP_X");
            mCityInfo = (CityInfo) data.getSerializableExtra("INTENT_CROP_Y");
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putString("ProvinceInfo", JSON.toJSONString(mProvinceInfo));
            edit.putString("CityInfo", JSON.toJSONString(mCityInfo));
            // commit writes synchronously, before the reload starts.
            edit.commit();
            initView();
            new QueryBrandListTask().execute();
        }
    }

    /**
     * Fetches the user's private provider data for the current family from QueryBrandListTask's
     * background thread. Returns null when the timestamp request fails.
     */
    private UserPrivateDateGetResult getUserPrivateDateGetResult() {

        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);

        if (timestampResult != null && timestampResult.getError() == 0) {

            UserPrivateDateGetParam param = new UserPrivateDateGetParam();
            param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            param.setKey("PRI_DATA_KEY_PROVIDER");
            String t = JSON.toJSONString(param);
            // The JSON body is encrypted with the key returned alongside the timestamp.
            byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), t);
            // The sign is an MD5 of the JSON text, a fixed constant, the timestamp and the user
            // id, joined in that order.
            UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(t + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            head.setLoginsession(AppContents.getUserInfo().getSession());
            head.setUserid(AppContents.getUserInfo().getUserId());
            head.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            BLHttpPostFileAccessor accessor = new BLHttpPostFileAccessor(this);
            // Errors are not toasted. A failure only means no private providers are merged.
            accessor.setToastError(false);
            UserPrivateDateGetResult result = accessor.execute(BLApiUrls.Family.GET_USER_PRIVATE_DAT(), head, body, UserPrivateDateGetResult.class);
            return result;
        }
        return null;
    }

    /**
     * Builds the address label as province, three spaces, then city. Province P and city C give "P
     * C", and a null part is left out.
     */
    private void initView() {
        StringBuffer display = new StringBuffer();
        if (mProvinceInfo != null) {
            display.append(mProvinceInfo.getProvince());
            display.append("   ");
        }
        if (mCityInfo != null) {
            display.append(mCityInfo.getCity());
        }
        mAddressBtn.setText(display.toString());
    }

}
