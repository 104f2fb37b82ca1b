package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The home page's scene tab: the scenes of the family shown, by name; a tap opens the scene in
 * the scene editor.
 */
public class SceneHomeFragment extends BaseFragment {

    /** Module type of a scene in the module table. */
    private static final int MODULE_TYPE_SCENE = 5;

    private final List<BLModuleInfo> mSceneList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        TextView emptyView = new TextView(getActivity());
        emptyView.setText(R.string.screens_no_scenes);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SceneEditActivity.class);
                intent.putExtra("INTENT_MODEL", mSceneList.get(position));
                startActivity(intent);
            }
        });

        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(listView);
        layout.addView(emptyView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshList();
        }
    }

    private void refreshList() {
        if (mAdapter == null) {
            return;
        }
        mSceneList.clear();
        mAdapter.clear();
        if (HomePageActivity.mBlFamilyInfo != null) {
            try {
                List<BLModuleInfo> list = new BLModuleInfoDao(getHelper())
                        .queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), MODULE_TYPE_SCENE);
                if (list != null) {
                    mSceneList.addAll(list);
                }
            } catch (SQLException e) {
                BLLog.e("SceneHomeFragment", "scene query failed: " + e.getMessage());
            }
        }
        for (BLModuleInfo scene : mSceneList) {
            mAdapter.add(scene.getName());
        }
        mAdapter.notifyDataSetChanged();
    }
}
