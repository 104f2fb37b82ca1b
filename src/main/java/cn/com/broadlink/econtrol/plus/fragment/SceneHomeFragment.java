/*
 * Builds the scene tab in code: a linkage entry, an edit switch, and two containers that split the
 * remaining height between the scene list and the linkage list, each a child fragment. The
 * containers' ids are generated once and saved with the instance state. After the fragment is
 * recreated the same ids come back, so onActivityCreated finds the restored children instead of
 * adding second copies. onActivityCreated depends on setContentView having set those ids first,
 * and hide and show changes are passed down to both children.
 */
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
import cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * The home page's scene tab: the family's scenes ({@link SceneListFragment}) under an entry to
 * the linkage screens (a linkage made from a device attribute), then the family's linkages
 * ({@link LinkageListFragment}).
 */
public class SceneHomeFragment extends BaseFragment {

    /**
     * Held so the edit switch can flip the scene list's edit state and so hide and show changes
     * can be forwarded; it is found again or made anew in onActivityCreated.
     */
    private SceneListFragment mSceneListFragment;
    private LinkageListFragment mLinkageListFragment;
    /**
     * Container ids from View.generateViewId, unique among the app's views; they are kept across
     * recreation through the two keys below.
     */
    private int mListLayoutId;
    private int mLinkageLayoutId;

    private static final String KEY_LIST_LAYOUT_ID = "list_layout_id";
    private static final String KEY_LINKAGE_LAYOUT_ID = "linkage_layout_id";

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
                Intent intent = new Intent(getActivity(), AddLinkageByAttrActivity.class);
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
                // The switch reads the list's current state rather than keeping its own, so the
                // label always follows the list: a list not in edit mode enters it and the label
                // reads done.
                boolean edit = !mSceneListFragment.getEditStatus();
                mSceneListFragment.setEditStatus(edit);
                editView.setText(edit ? R.string.str_done : R.string.str_common_edit);
            }
        });
        layout.addView(editView);

        FrameLayout listLayout = new FrameLayout(getActivity());
        // An id restored from the saved state is reused so the child fragment manager's restored
        // fragment lands in this container; without a saved id a fresh one is made.
        mListLayoutId = savedInstanceState != null && savedInstanceState.containsKey(KEY_LIST_LAYOUT_ID)
                ? savedInstanceState.getInt(KEY_LIST_LAYOUT_ID) : View.generateViewId();
        listLayout.setId(mListLayoutId);
        // Height 0 with weight 1 on both containers gives each half of the height left after the
        // two text rows.
        layout.addView(listLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout linkageLayout = new FrameLayout(getActivity());
        mLinkageLayoutId = savedInstanceState != null && savedInstanceState.containsKey(KEY_LINKAGE_LAYOUT_ID)
                ? savedInstanceState.getInt(KEY_LINKAGE_LAYOUT_ID) : View.generateViewId();
        linkageLayout.setId(mLinkageLayoutId);
        layout.addView(linkageLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A child restored by the child fragment manager is looked up by its container id before a
        // new one is made.
        if (mSceneListFragment == null) {
            mSceneListFragment = (SceneListFragment) getChildFragmentManager().findFragmentById(mListLayoutId);
        }
        if (mSceneListFragment == null) {
            mSceneListFragment = new SceneListFragment();
            // Uses a commit that does not throw if the state has already been saved; in that case
            // the add may be lost.
            getChildFragmentManager().beginTransaction().add(mListLayoutId, mSceneListFragment).commitAllowingStateLoss();
        }
        if (mLinkageListFragment == null) {
            mLinkageListFragment = (LinkageListFragment) getChildFragmentManager().findFragmentById(mLinkageLayoutId);
        }
        if (mLinkageListFragment == null) {
            mLinkageListFragment = new LinkageListFragment();
            getChildFragmentManager().beginTransaction().add(mLinkageLayoutId, mLinkageListFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so setContentView can reuse the same container ids when the fragment is
        // recreated.
        outState.putInt(KEY_LIST_LAYOUT_ID, mListLayoutId);
        outState.putInt(KEY_LINKAGE_LAYOUT_ID, mLinkageLayoutId);
    }

    /** The home page hides and shows this tab; the scene and linkage lists reload when it shows again. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A child fragment's own hidden state does not change when its parent is hidden, so the
        // call is forwarded by hand, and only to children already attached.
        if (mSceneListFragment != null && mSceneListFragment.isAdded()) {
            mSceneListFragment.onHiddenChanged(hidden);
        }
        if (mLinkageListFragment != null && mLinkageListFragment.isAdded()) {
            mLinkageListFragment.onHiddenChanged(hidden);
        }
    }
}
