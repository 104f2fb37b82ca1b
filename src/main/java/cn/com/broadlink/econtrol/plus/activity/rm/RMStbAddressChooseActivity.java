/*
 * Shows the chosen province and lists its cities. The province comes from INTENT_CROP_X or from
 * RMStbProvinceListActivity's result under INTENT_ADDRESS. Cities are read from the local
 * ProvinceCityInfoDao table, which is filled from the cloud the first time a province has none.
 * Each showProvince call clears the list and starts a QueryCityTask, and a task whose province is
 * no longer current drops its result. Tapping a city returns the province and city as
 * INTENT_CROP_X and INTENT_CROP_Y with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfoNewResult;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

/**
 * The set-top box's place: the province and city its callers pass (INTENT_CROP_X, INTENT_CROP_Y).
 * Plain form: the province row opens RMStbProvinceListActivity; the cities of the chosen province
 * (from the local table, else the area query, as the provider list asks it) are listed, and the
 * city tapped returns both under the same keys.
 */
public class RMStbAddressChooseActivity extends TitleActivity {

    /**
     * Request code used to recognise the province picker's result in onActivityResult.
     */
    private static final int REQUEST_PROVINCE = 1;

    /**
     * The current province; null until one is passed in or picked, and while null no city query
     * runs.
     */
    private ProvinceInfo mProvinceInfo;

    private TextView mProvinceView;

    /**
     * Parallel to mCityAdapter, so the tapped row's position indexes the city to return.
     */
    private final List<CityInfo> mCityList = new ArrayList<CityInfo>();

    private ArrayAdapter<String> mCityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_devices_set_top_box_choose_province);
        mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mProvinceView = new TextView(this);
        layout.addView(mProvinceView);
        ListView cityListView = new ListView(this);
        mCityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        cityListView.setAdapter(mCityAdapter);
        layout.addView(cityListView);
        setContentView(layout);

        mProvinceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivityForResult(new Intent(RMStbAddressChooseActivity.this, RMStbProvinceListActivity.class), REQUEST_PROVINCE);
            }
        });
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_CROP_X", mProvinceInfo);
                intent.putExtra("INTENT_CROP_Y", mCityList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        showProvince();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request leaves the current province and its cities
        // unchanged.
        if (requestCode == REQUEST_PROVINCE && resultCode == RESULT_OK) {
            mProvinceInfo = (ProvinceInfo) data.getSerializableExtra("INTENT_ADDRESS");
            showProvince();
        }
    }

    private void showProvince() {
        mProvinceView.setText(mProvinceInfo != null ? mProvinceInfo.getProvince() : getString(R.string.str_devices_set_top_box_choose_province));
        // Both lists are emptied before the new query so the previous province's cities do not
        // stay listed.
        mCityList.clear();
        mCityAdapter.clear();
        if (mProvinceInfo != null) {
            new QueryCityTask(mProvinceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private class QueryCityTask extends AsyncTask<Void, Void, List<CityInfo>> {

        /**
         * Captured when the task starts so onPostExecute can check whether the province is still
         * current.
         */
        private final ProvinceInfo mProvince;

        QueryCityTask(ProvinceInfo province) {
            mProvince = province;
        }

        @Override
        protected List<CityInfo> doInBackground(Void... params) {
            List<CityInfo> cities = new ArrayList<CityInfo>();
            try {
                ProvinceCityInfoDao dao = new ProvinceCityInfoDao(getHelper());
                // The cloud is asked only when the table has no cities for this province id; later
                // queries are served from the table.
                if (dao.queryAllCityList(mProvince.getProvinceid()).isEmpty()) {
                    UserHeadParam head = new UserHeadParam();
                    head.setLoginsession(AppContents.getUserInfo().getSession());
                    head.setUserid(AppContents.getUserInfo().getUserId());
                    head.setLanguage(BLCommonUtils.getLanguage());
                    head.setLicenseid(BLLet.getLicenseId());
                    // The timestamp is sent in seconds, not milliseconds.
                    head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                    // The signature uses the URL with everything from the first "?" removed, so
                    // "path?x=1" is signed as "path".
                    head.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
                    JSONObject json = new JSONObject();
                    json.put("type", "getcity");
                    json.put("countrycode", "1");
                    json.put("provincecode", mProvince.getProvincecode());
                    CityInfoNewResult result = new BLHttpPostAccessor(RMStbAddressChooseActivity.this)
                            .execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), head, json.toString(), CityInfoNewResult.class);
                    // Only a successful reply is stored. On failure the table stays empty, so the
                    // next query asks the cloud again.
                    if (result != null && result.getError() == 0) {
                        dao.createCityList(result.getData(), mProvince.getProvinceid());
                    }
                }
                // The table is read again here, so both the cached path and the freshly fetched
                // path produce the list the same way.
                for (ProvinceCityInfo info : dao.queryAllCityList(mProvince.getProvinceid())) {
                    CityInfo city = new CityInfo();
                    city.setCity(info.getName());
                    city.setCityid(info.getMyId());
                    city.setCitycode(info.getCitycode());
                    cities.add(city);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cities;
        }

        @Override
        protected void onPostExecute(List<CityInfo> cities) {
            // Compares by identity: if another province was chosen meanwhile, showProvince
            // replaced mProvinceInfo and started a new task, so this older result is dropped.
            if (isFinishing() || mProvince != mProvinceInfo) {
                return;
            }
            mCityList.addAll(cities);
            for (CityInfo city : cities) {
                mCityAdapter.add(city.getCity());
            }
        }
    }
}
