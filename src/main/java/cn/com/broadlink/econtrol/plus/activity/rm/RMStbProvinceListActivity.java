/*
 * Lets the user pick a province from a searchable list grouped by letter, and returns the choice
 * to the calling screen. On create, a progress dialog is shown while a background thread fills the
 * local province table from the cloud if the table is empty. The UI thread then builds the layout,
 * loads the grouped data from the database and attaches the search box and list listeners. Typing
 * filters the list. Tapping a province row packs its name, id and code into a ProvinceInfo extra
 * and finishes with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceNewResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CountryListView;
import cn.com.broadlink.econtrol.plus.view.GroupListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class RMStbProvinceListActivity extends TitleActivity implements TextWatcher, GroupListView.OnItemClickListener {
    private CountryListView listView;
    private ImageView mClearButton;
    private BLProgressDialog mBLProgressDialog;
    private EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_set_top_box_choose_province);
        setBackWhiteVisible();
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();
        // Database and HTTP work run off the UI thread. The layout is set only after that work
        // ends, so no view field exists before the UI runnable below runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryProvinceList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        // The views are found only after this call, and setListener must come
                        // after those lookups, or it would dereference null fields.
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(RMStbProvinceListActivity.this, false, initData());
                        setListener();
                    }
                });
            }
        }).start();
    }

    private void setListener() {
        listView.setOnItemClickListener(this);
        // 绑定textWatcher
        editText.addTextChangedListener(this);

        // 设置清空edittext的点击事件
        mClearButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                editText.setText(null);
            }
        });
    }

    /**
     * Reads every stored province. It calls the cloud only when the table is empty, so the network
     * is used once and later opens read locally. Any exception, including network or JSON
     * failures, is printed and swallowed, which leaves the table as it was.
     */
    private void queryProvinceList(){
        try {
            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
            List<ProvinceCityInfo> infos = provinceCityInfoDao.queryProvinceAllList();
            String service = BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST();
            if (infos.isEmpty()){
                UserHeadParam head = new UserHeadParam();
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setLanguage(BLCommonUtils.getLanguage());
                head.setLicenseid(BLLet.getLicenseId());
                head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                JSONObject json = new JSONObject();
                json.put("type", "getprovince");
                json.put("countrycode", "1");
                String body = json.toString();
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
                // The sign is the service URL with the query string stripped: the regex removes
                // the first "?" and everything after it, so "a/b?c=1" becomes "a/b".
                String sign = service.replaceAll("\\?.+", "");
                head.setSign(sign, null);
                ProvinceNewResult result = accessor.execute(service, head, body, ProvinceNewResult.class);

                // Rows are stored only when error is 0. On any other outcome the table stays
                // empty, so the request is tried again the next time this screen opens.
                if (result != null && result.getError() == 0){

                    provinceCityInfoDao.createProvinceList(result.getData());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the list data, one group per letter from A to Z. A LinkedHashMap keeps the groups in
     * alphabetical insertion order. Letters with no provinces get no key. A SQL failure returns
     * whatever groups were built before it.
     */
    private HashMap<Character, ArrayList<String[]>> initData() {
        HashMap<Character, ArrayList<String[]>> data = new LinkedHashMap<>();
        try {
            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
            Character[] keys = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
            for (int i=0; i<keys.length; i++) {
                List<ProvinceCityInfo> infos = provinceCityInfoDao.queryProvinceList(String.valueOf(keys[i]));
            	if (!infos.isEmpty()) {
	            	ArrayList<String[]> cList = new ArrayList<>();
	                for (int j=0; j<infos.size(); j++) {
	                	// Each row is [name, id as text, province code], and onItemClick reads
	                	// these by index 0, 1 and 2.
	                	cList.add(new String[]{infos.get(j).getName(), String.valueOf(infos.get(j).getMyId()),
                                infos.get(j).getProvincecode()});
	                }
	                data.put(keys[i], cList);
            	}
			}
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 当输入框文字变化时，动态查找
        String proName = s.toString().toLowerCase();
        listView.onSearch(proName);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while there is text to clear.
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }
    @Override
    public void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition) {
        // Only a non-negative child position produces a result. Otherwise the tap does nothing and
        // the screen stays open.
        if (childPosition >= 0) {
            String[] country = listView.getCountry(groupPosition, childPosition);
            //设置返回数据
            ProvinceInfo info = new ProvinceInfo();
            info.setProvince(country[0]);
            // The id goes back to a long here, because initData stored it as text with
            // String.valueOf.
            info.setProvinceid(Long.parseLong(country[1]));
            info.setProvincecode(country[2]);
            Intent intent = new Intent();
            // The caller reads the chosen province from the result intent under this key.
            intent.putExtra("INTENT_ADDRESS", info);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
