/*
 * Lets the user choose one of the app's server configurations and switch the app to it. initData
 * loads the list from AppServiceManager and preselects the entry whose host equals the current
 * host. The private ServerAdapter renders the list with mSelectPosition highlighted and reports
 * taps through a private OnClickListener that moves the selection. Save asks for confirmation,
 * writes the chosen entry's settings into AppServiceManager, shuts down the SDK parts, clears
 * cached data, initialises the SDK again and closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdkplugin.BLPicker;

import java.util.ArrayList;
import java.util.List;

public class SelectServerActivity extends TitleActivity {
    private RecyclerView mRV;
    private Button       mBtnSave;

    /**
     * Replaced as a whole in initData. The adapter reads this field directly for its count and
     * rows.
     */
    private List<BLAppServerInfo> mList  = new ArrayList<>();
    private ServerAdapter         mAdapter;
    /**
     * Index into mList of the highlighted server; it stays 0 when no entry's host matches the
     * current host.
     */
    private int                   mSelectPosition   = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_server_layout);

        // initData runs first so mSelectPosition is known before rows bind. initView must run
        // before setListener, because setListener uses mAdapter.
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData(){
        mList = AppServiceManager.getInstance().serverList(this);
        String host = AppServiceManager.getInstance().getHost();
        for(int i = 0; i < mList.size(); i++){
            // The loop stops at the first entry whose host matches.
            if(mList.get(i).getHost().equals(host)){
                mSelectPosition = i;
                break;
            }
        }
    }

    private void findView(){
        mRV = (RecyclerView) findViewById(R.id.rv);
        mBtnSave = (Button) findViewById(R.id.btn_sure);
    }

    private void initView(){
        setTitle(R.string.str_select_server_title);
        setBackVisible(0,0, R.drawable.icon_back_black);
        setTitleBackgroundColor(Color.parseColor("#FFFFFF"));
        setTitleTextColor(Color.parseColor("#111111"));
        mAdapter = new ServerAdapter();
        mRV.setLayoutManager(new LinearLayoutManager(this));
        mRV.setAdapter(mAdapter);
    }

    private void setListener(){
        mAdapter.setOnClickListener(new OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(int position) {
                // Re-tapping the selected row does nothing. Otherwise a full rebind moves the
                // highlight from the old row to the new one.
                if(position != mSelectPosition){
                    mSelectPosition = position;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mBtnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppServerInfo appServerInfo = mList.get(mSelectPosition);
                // getName() is passed to getString, so it holds a string resource id; the resolved
                // text is inserted into the confirmation message.
                String serverName = getString(appServerInfo.getName());
                BLAlert.showDilog(SelectServerActivity.this, getString(R.string.str_common_hint), getString(R.string.str_select_server_hint, serverName), getString(R.string.str_select_server_switch), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();

                        // All settings of the chosen entry are written first. After that the SDK
                        // parts are finished, cached data is cleared and the SDK is initialised
                        // again, in that order.
                        AppServiceManager.getInstance().setLicense(appServerInfo.getLicense());
                        AppServiceManager.getInstance().setLid(appServerInfo.getLid());
                        AppServiceManager.getInstance().setPkgName(appServerInfo.getPackageName());
                        AppServiceManager.getInstance().setHost(appServerInfo.getHost());
                        AppServiceManager.getInstance().setTcpHost(appServerInfo.getDeviceTcpServer());
                        AppServiceManager.getInstance().setHttpHost(appServerInfo.getDeviceHttpServer());
                        AppServiceManager.getInstance().setServerName(appServerInfo.getName());

                        // The picker, then the controller, then BLLet itself are finished before
                        // the cache is cleared and initEControlSDK runs.
                        BLPicker.finish();
                        BLLet.Controller.finish();
                        BLLet.finish();
                        mApplication.clearDataCache();
                        mApplication.initEControlSDK();

                        finish();
                    }
                });
            }
        });
    }

    private interface OnClickListener {
        void onClick(int position);
    }

    /**
     * Binds each entry's title and hint. The selected row gets the yellow rounded background and
     * every other row the white one.
     */
    private class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_select_server, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            if(position == mSelectPosition){
                // The selected row resolves the title resource with getString, while the other
                // branch passes the same id to setText(int), which resolves it too.
                String title = getString(mList.get(position).getTitle());
                holder.mTVName.setText(title);
                holder.mItemLayout.setBackground(getResources().getDrawable(R.drawable.round_yellow_normal));
            }else{
                holder.mTVName.setText(mList.get(position).getTitle());
                holder.mItemLayout.setBackground(getResources().getDrawable(R.drawable.round_white_normal));
            }
            holder.mTVHint.setText(mList.get(position).getHint());
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Taps made before setOnClickListener has run are ignored.
                    if(mOnClickListener != null){
                        mOnClickListener.onClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder{
            RelativeLayout mItemLayout;
            TextView mTVName;
            TextView mTVHint;

            ViewHolder(View view) {
                super(view);
                mItemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
                mTVName = (TextView) view.findViewById(R.id.tv_name);
                mTVHint = (TextView) view.findViewById(R.id.tv_hint);
            }
        }

        /**
         * Assigned once, from the activity's setListener.
         */
        private OnClickListener mOnClickListener;
        private void setOnClickListener(OnClickListener onClickListener){
            mOnClickListener = onClickListener;
        }
    }
}
