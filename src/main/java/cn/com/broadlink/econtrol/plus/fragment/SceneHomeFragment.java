package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * The home page's scene tab: the family's scenes ({@link SceneListFragment}) under an entry to
 * the linkage screens (a linkage made from a device attribute).
 */
public class SceneHomeFragment extends BaseFragment {

    /** The linkage screen, started by name: it is built with the linkage screens. */
    static final String ADD_LINKAGE_ACTIVITY = "cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity";

    private SceneListFragment mSceneListFragment;
    private int mListLayoutId;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = BLCommonUtils.dip2px(getActivity(), 16);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView linkageView = new TextView(getActivity());
        linkageView.setPadding(padding, padding, padding, padding);
        linkageView.setText(R.string.screens_add_linkage);
        linkageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(getActivity(), ADD_LINKAGE_ACTIVITY);
                startActivity(intent);
            }
        });
        layout.addView(linkageView);

        // the scene list's edit switch: in edit mode a tapped scene opens its editor and each scene
        // shows its delete button
        final TextView editView = new TextView(getActivity());
        editView.setPadding(padding, 0, padding, padding);
        editView.setText(R.string.str_common_edit);
        editView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                boolean edit = !mSceneListFragment.getEditStatus();
                mSceneListFragment.setEditStatus(edit);
                editView.setText(edit ? R.string.str_done : R.string.str_common_edit);
            }
        });
        layout.addView(editView);

        FrameLayout listLayout = new FrameLayout(getActivity());
        mListLayoutId = View.generateViewId();
        listLayout.setId(mListLayoutId);
        layout.addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSceneListFragment == null) {
            mSceneListFragment = new SceneListFragment();
            getChildFragmentManager().beginTransaction().add(mListLayoutId, mSceneListFragment).commitAllowingStateLoss();
        }
    }

    /** The home page hides and shows this tab; the scene list reloads when it shows again. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mSceneListFragment != null && mSceneListFragment.isAdded()) {
            mSceneListFragment.onHiddenChanged(hidden);
        }
    }
}
