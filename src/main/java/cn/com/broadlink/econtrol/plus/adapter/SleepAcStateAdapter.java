/*
 * Shows the points of an air-conditioner sleep curve as rows of time, temperature, mode and fan
 * speed. The base recycler adapter inflates item_sleep_ac_state and holds the data in mBeans.
 * onBindViewHolder fills each row, using two helpers that turn integer codes into localized
 * labels.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseRecyclerAdapter;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseViewHolder;

import java.util.List;

public class SleepAcStateAdapter extends BLBaseRecyclerAdapter<AcSleepCurvePointInfo> {

    private Context            mContext;
    private BLIrdaConProduct   mBLIrdaConProduct;

    public SleepAcStateAdapter(Context context, BLIrdaConProduct blIrdaConProduct, @NonNull List<AcSleepCurvePointInfo> data) {
        super(data, R.layout.item_sleep_ac_state);
        mContext = context;
        mBLIrdaConProduct = blIrdaConProduct;
    }

    /**
     * Maps 0 to auto, 1 to cool, 2 to arefaction, 3 to ventilate and 4 to hot. Any other code
     * keeps the cool label the variable starts with.
     */
    private String getModeStr(int mode) {
        String modeStr = mContext.getString(R.string.str_ac_mode_cool);
        switch (mode) {
            case 0:
                modeStr = mContext.getString(R.string.str_ac_mode_auto);
                break;
            case 1:
                modeStr = mContext.getString(R.string.str_ac_mode_cool);
                break;
            case 2:
                modeStr = mContext.getString(R.string.str_ac_mode_arefaction);
                break;
            case 3:
                modeStr = mContext.getString(R.string.str_ac_mode_ventilate);
                break;
            case 4:
                modeStr = mContext.getString(R.string.str_ac_mode_hot);
                break;
        }
        return modeStr;
    }

    /**
     * Maps 0 to auto, 1 to low, 2 to mid and 3 to high fan speed. Any other code shows the auto
     * label.
     */
    private String getWindStr(int wind) {
        String windStr = mContext.getString(R.string.str_rm_ac_sleep_wind_auto);
        switch (wind) {
            case 0:
                windStr = mContext.getString(R.string.str_rm_ac_sleep_wind_auto);
                break;
            case 1:
                windStr = mContext.getString(R.string.str_rm_ac_sleep_wind_low);
                break;
            case 2:
                windStr = mContext.getString(R.string.str_rm_ac_sleep_wind_mid);
                break;
            case 3:
                windStr = mContext.getString(R.string.str_rm_ac_sleep_wind_high);
                break;
        }
        return windStr;
    }

    /**
     * DefaultLocale is suppressed because String.format is called without a Locale.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder != null) {
            // Zero-pads both fields; for example, hour 7 and min 5 show "07:05".
            holder.setTextView(R.id.tv_time, String.format("%02d:%02d", mBeans.get(position).hour, mBeans.get(position).min));
            // A temperature of 0 marks the AC as off at that point. The row shows the off text and
            // clears the mode and fan columns, which also wipes values left over in a recycled
            // row.
            if (mBeans.get(position).tem == 0) {
                holder.setTextView(R.id.tv_temp, mContext.getString(R.string.sleep_ac_off));
                holder.setTextView(R.id.tv_mode, null);
                holder.setTextView(R.id.tv_wind, null);
            } else {
                // For example, tem 26 shows "26℃".
                holder.setTextView(R.id.tv_temp, String.format("%d℃", mBeans.get(position).tem));
                holder.setTextView(R.id.tv_mode, getModeStr(mBeans.get(position).mode));
                holder.setTextView(R.id.tv_wind, getWindStr(mBeans.get(position).wind));
            }
        }
    }
}
