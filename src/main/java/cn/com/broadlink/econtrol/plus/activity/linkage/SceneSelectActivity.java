/*
 * Shows the family's scenes in a searchable list, lets the user toggle any number of them, and
 * returns the chosen module ids to the caller. initData loads the scenes once into mSceneCacheList
 * and copies them into mSceneList, which the adapter displays. Typing refilters mSceneList from
 * the cache, while mSelectSceneIds keeps selections across filters. Both the title back button and
 * the system back key end in btnBack, which returns RESULT_OK with the ids under "INTENT_VALUE".
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.SceneAdapter;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneSelectActivity extends TitleActivity {
    private Context             mContext = this;
    private ListView            mSceneListView;
    /**
     * The adapter holds this same list object; it is cleared and refilled in place, never
     * replaced, so notifying the adapter shows the filtered rows.
     */
    private List<BLModuleInfo>  mSceneList;
    /**
     * Full query result; every search filters from here.
     */
    private List<BLModuleInfo>  mSceneCacheList;
    private SceneAdapter        mSceneAdapter;
    /**
     * Ids preselected through "INTENT_DATA", plus the user's toggles; a missing extra becomes an
     * empty list.
     */
    private ArrayList<String>   mSelectSceneIds;
    private EditText            mEditText;
    private ImageView           mClearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_select);
        setBackWhiteVisible();
        setTitle(R.string.str_instance_scen);
        findView();
        initData();
        setListener();
    }

    private void findView() {
        mSceneListView = (ListView) findViewById(R.id.lv_scene);
        mEditText = (EditText) findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) findViewById(R.id.iv_clear);
    }

    private void initData() {
        mSceneList = new ArrayList<BLModuleInfo>();
        mSceneCacheList = new ArrayList<BLModuleInfo>();
        mSelectSceneIds = getIntent().getStringArrayListExtra("INTENT_DATA");
        if (mSelectSceneIds == null) {
            mSelectSceneIds = new ArrayList<String>();
        }

        // With no current family, or when the query throws, both lists stay empty and no scenes
        // are shown.
        if (HomePageActivity.mBlFamilyInfo != null){
            try {
                BLModuleInfoDao tempDao = new BLModuleInfoDao(getHelper());
                // Module type 5: scenes
                mSceneCacheList = tempDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5);
                mSceneList.addAll(mSceneCacheList);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        mSceneAdapter = new SceneAdapter(mContext, mSceneList);
        mSceneListView.setAdapter(mSceneAdapter);
        mSceneAdapter.notifyDataSetChanged(mSelectSceneIds);
    }

    private void setListener() {
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() != 0){
                    mClearButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.GONE);
                }
            }
        });

        mClearButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mEditText.setText(null);
            }
        });

        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered rows, so it must read mSceneList, not the
                // cache.
                BLModuleInfo moduleInfo = mSceneList.get(position);
                if(mSelectSceneIds.contains(moduleInfo.getModuleId())){
                    // The argument is a String, so remove(Object) drops the matching id rather
                    // than removing by index.
                    mSelectSceneIds.remove(moduleInfo.getModuleId());
                }else{
                    mSelectSceneIds.add(moduleInfo.getModuleId());
                }
                mSceneAdapter.notifyDataSetChanged(mSelectSceneIds);
            }
        });

        setLeftButtonOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                btnBack();
            }
        });
    }

    /**
     * Uses a case-sensitive substring match on the name, and scenes with empty names are hidden
     * whenever there is a query. For example, "Home" matches "Home away" but not "home"; an empty
     * query restores every scene.
     */
    private void onSearch(String searchStr) {
        mSceneList.clear();

        if (!TextUtils.isEmpty(searchStr)) {
            for (BLModuleInfo deviceInfo : mSceneCacheList) {
                if (!TextUtils.isEmpty(deviceInfo.getName()) && deviceInfo.getName().contains(searchStr)) {
                    mSceneList.add(deviceInfo);
                }
            }
        } else {
            mSceneList.addAll(mSceneCacheList);
        }

        mSceneAdapter.notifyDataSetChanged(mSelectSceneIds);
    }

    @Override
    public void onBackPressed() {
        btnBack();
    }

    /**
     * The result is set before back() so the caller receives the ids; it is RESULT_OK even when
     * nothing changed.
     */
    private void btnBack(){
        Intent intent = new Intent();
        intent.putStringArrayListExtra("INTENT_VALUE", mSelectSceneIds);
        setResult(RESULT_OK,intent);
        back();
    }
}
