/*
 * Lists the provinces of the country passed in the arguments and marks the one already stored in
 * the incoming MatchCountryProvinceInfo. Tapping a province that has cities pushes
 * CitySelectFragment onto the back stack with the country, the province and the current match.
 * Tapping a province with no cities builds a new match and hands it to
 * CountrySelectActivity.saveCountryInfo. mSelectedIndex marks the saved province with a "selected
 * location" text, and mClickedIndex marks the row just tapped with a checkmark. The adapter resets
 * mClickedIndex after binding the last row.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ProvinceSelectFragment extends BaseFragment {

    /**
     * Must be present in the arguments: initView and the click handler call getCode on it without
     * a null check.
     */
    private CountryInfo            mCountryInfo;
    private ListView               mProviceListView;
    private ProvinceAdapter        mProvinceAdapter;
    private TextView               mtvTitle;
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    private CountryContentProvider mCountryContentProvider;
    private List<ProvincesInfo>    mProvincesList = new ArrayList<ProvincesInfo>();

    /**
     * Both indices use -1 to mean no row; they are equal when the saved province is found in this
     * country.
     */
    private int                    mSelectedIndex = -1;
    private int                    mClickedIndex  = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // "INTENT_VALUE" holds the earlier choice, if any, and "INTENT_OBJECT" holds the
            // country whose provinces are listed.
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) bundle.getParcelable("INTENT_VALUE");
            mCountryInfo = (CountryInfo) bundle.getParcelable("INTENT_OBJECT");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.province_selsect_layout, container, false);
        mCountryContentProvider = CountryContentProvider.getInstance(getActivity());
        mProviceListView = (ListView) root.findViewById(R.id.listview);
        mtvTitle = (TextView) root.findViewById(R.id.tv_title);
        setListener();
        initView();
        return root;
    }

    private void setListener() {
        mProviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mProvincesList, which is the same list the adapter was
                // built on.
                ProvincesInfo provincesInfo = mProvincesList.get(position);

                List<CityInfo> cityList = mCountryContentProvider.queryCityList(mCountryInfo.getCode(),
                        provincesInfo.getCode());
                // A null or empty city list makes the province a final choice and saves it
                // directly.
                if ((cityList != null) && (!cityList.isEmpty())) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("INTENT_OBJECT", mCountryInfo);
                    bundle.putParcelable("INTENT_ADDRESS", provincesInfo);
                    bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo);
                    CitySelectFragment citySelectFragment = new CitySelectFragment();
                    citySelectFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null).replace(R.id.body, citySelectFragment).commit();
                } else {
                    // Replaces the incoming match, so the saved value and any later click both use
                    // this new object.
                    mMatchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    mMatchCountryProvinceInfo.setCountryInfo(mCountryInfo);
                    mMatchCountryProvinceInfo.setProvincesInfo(provincesInfo);
                    // The index is set before the redraw so getView can draw the checkmark on this
                    // row.
                    mClickedIndex = position;
                    mProvinceAdapter.notifyDataSetChanged();
                    ((CountrySelectActivity) getActivity()).saveCountryInfo(mMatchCountryProvinceInfo);
                }
            }
        });
    }

    private void initView() {
        mtvTitle.setText(mCountryInfo.getCountry());
        mProvincesList.clear();
        mProvincesList.addAll(mCountryContentProvider.queryProvinceList(mCountryInfo.getCode()));
        for (int i = 0; i < mProvincesList.size(); i++) {
            // A row is preselected only when both the saved country code and the saved province
            // code match. For example, with the same country code and a saved province equal to
            // row 3's, both indices become 3.
            if ((mMatchCountryProvinceInfo != null) && (mMatchCountryProvinceInfo.getProvincesInfo() != null)) {
                if (mMatchCountryProvinceInfo.getCountryInfo().getCode()
                        .equals(mCountryInfo.getCode())) {
                    if (mMatchCountryProvinceInfo.getProvincesInfo().getCode()
                            .equals(mProvincesList.get(i).getCode())) {
                        mSelectedIndex = i;
                        mClickedIndex = i;
                    }
                }
            }
        }
        // Built after the indices are set, so the first draw already shows the saved row.
        mProvinceAdapter = new ProvinceAdapter(getActivity(), mProvincesList);
        mProviceListView.setAdapter(mProvinceAdapter);
    }

    private class ProvinceAdapter extends ArrayAdapter<ProvincesInfo> {

        public ProvinceAdapter(Context context, List<ProvincesInfo> list) {
            // Passes 0 as the layout resource because getView inflates its own row layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.country_list_item_layout, null);
                holder.addressView = (TextView) convertView.findViewById(R.id.address_view);
                holder.arrowView = (TextView) convertView.findViewById(R.id.arrow_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Looked up on every bind, so recycled rows always show the current province's arrow.
            boolean hasCity = mCountryContentProvider.containCityList(mCountryInfo.getCode(),
                    getItem(position).getCode());
            holder.addressView.setText(getItem(position).getProvince());
            // A province with cities gets an arrow; otherwise the tapped row gets a checkmark only
            // if it is not the saved row. For example, with row 2 saved, tapping row 5 marks row
            // 5, while tapping row 2 shows no checkmark because the indices are equal.
            holder.arrowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, hasCity ? R.drawable.arrow
                    : (mClickedIndex == position && mClickedIndex != mSelectedIndex ? R.drawable.icon_list_checkmark
                            : 0), 0);
            // The "selected location" text follows mSelectedIndex, which is set only in initView,
            // so it stays on the originally saved row.
            if (mSelectedIndex == position) {
                holder.arrowView.setText(R.string.str_selected_location);
            } else {
                holder.arrowView.setText(null);
            }
            // The freshly clicked mark is shown for one pass over the list only
            if (position == (getCount() - 1)) {
                mClickedIndex = -1;
            }
            return convertView;
        }

        /**
         * Caches the two text views on each recycled row so findViewById runs only when a row is
         * inflated.
         */
        private class ViewHolder {
            TextView addressView;
            TextView arrowView;
        }

    }
}
