/*
 * The linkage tab for the family now shown in HomePageActivity. loadData starts QueryLinkageTask
 * on the thread pool each time the fragment resumes or is shown again. Its result refills
 * mLinkageList, which LinkageAdapter shares, and then clears the adapter's cache. A tap opens
 * AddLinkageByAttrActivity with the linkage. A long tap asks for confirmation in a dialog, then
 * runs DeleteLinkageTask, which reloads the list when the delete succeeds.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.LinkageAdapter;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The current family's linkages (LinkageAdapter rows), loaded through BLLinkagePrensenter each
 * time the list shows. A tap opens the linkage in AddLinkageByAttrActivity; a long tap asks, then
 * deletes it.
 */
public class LinkageListFragment extends BaseFragment {

    /**
     * The adapter holds this same list, so changes must be made in place and followed by
     * notifyDataSetChanged.
     */
    private List<LinkageInfo> mLinkageList = new ArrayList<LinkageInfo>();
    private LinkageAdapter mLinkageAdapter;
    private BLLinkageModel mLinkageModel;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Built here and not in onCreate, so the tasks below assume the view was created before
        // loadData first runs.
        mLinkageModel = new BLLinkagePrensenter(getActivity());
        mLinkageAdapter = new LinkageAdapter(getActivity(), getHelper(), mLinkageList);
        listView.setAdapter(mLinkageAdapter);
        listView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AddLinkageByAttrActivity.class);
                intent.putExtra("INTENT_OBJECT", mLinkageList.get(position));
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteLinkageAlert(mLinkageList.get(position));
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadData();
        }
    }

    private void deleteLinkageAlert(final LinkageInfo linkageInfo) {
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint),
                getString(R.string.str_appliances_confirm_delete, linkageInfo.getRulename()),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // The rule id is all the task gets; it reads the family id itself when it
                        // runs.
                        new DeleteLinkageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkageInfo.getRuleid());
                    }
                });
    }

    /** Lists the linkages of the family shown; none without a family. */
    private void loadData() {
        // Without a family no query runs, and the rows already shown are neither cleared nor
        // refreshed.
        if (HomePageActivity.mBlFamilyInfo != null) {
            new QueryLinkageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    HomePageActivity.mBlFamilyInfo.getFamilyId());
        }
    }

    private class QueryLinkageTask extends AsyncTask<String, Void, QueryLinkageListResult> {
        @Override
        protected QueryLinkageListResult doInBackground(String... params) {
            // Runs off the main thread, because the model call blocks until the cloud answers.
            return mLinkageModel.queryLinkageList(params[0]);
        }

        @Override
        protected void onPostExecute(QueryLinkageListResult result) {
            // The reply can arrive after the fragment has left its activity; the adapter and
            // getActivity would then be of no use.
            if (!isAdded()) {
                return;
            }
            mLinkageList.clear();
            // A failed or empty reply clears the list rather than keeping the old rows.
            if (result != null && result.isSuccess() && result.getLinkages() != null) {
                mLinkageList.addAll(result.getLinkages());
            }
            mLinkageAdapter.clearCache();
            mLinkageAdapter.notifyDataSetChanged();
        }
    }

    private class DeleteLinkageTask extends AsyncTask<String, Void, BaseResult> {
        @Override
        protected BaseResult doInBackground(String... params) {
            // Uses the family shown when the task runs, which is not always the one whose list the
            // user deleted from.
            return mLinkageModel.deleteLinkage(params[0], HomePageActivity.mBlFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            // Only a successful delete reloads the list; a failure leaves the row on screen and
            // tells the user nothing.
            if (isAdded() && result != null && result.isSuccess()) {
                loadData();
            }
        }
    }
}
