/*
 * Shows a title with the province name over a list of that province's cities, read from
 * CountryContentProvider. The country and province come in the fragment arguments. The entry whose
 * code matches the city passed as the current match is labelled as selected. A tap builds a new
 * MatchCountryProvinceInfo from the country, the province and the city at that position, and hands
 * it to CountrySelectActivity.saveCountryInfo, so the fragment must be hosted by that activity.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of CountrySelectActivity: the cities of the province given ({@code INTENT_OBJECT}
 * country, {@code INTENT_ADDRESS} province). The current city ({@code INTENT_VALUE}) is marked; a
 * tap saves country, province and city as the family's location.
 */
public class CitySelectFragment extends BaseFragment {

    /**
     * These three stay null when no arguments were given; setContentView and the click handler
     * check for that, except that the click passes them on as they are.
     */
    private CountryInfo mCountryInfo;
    private ProvincesInfo mProvincesInfo;
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    /**
     * Holds the cities in the same order as the list rows, so a row's position is also its index
     * here.
     */
    private final List<CityInfo> mCityList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCountryInfo = bundle.getParcelable("INTENT_OBJECT");
            mProvincesInfo = bundle.getParcelable("INTENT_ADDRESS");
            mMatchCountryProvinceInfo = bundle.getParcelable("INTENT_VALUE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = BLCommonUtils.dip2px(getActivity(), 16);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(getActivity());
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setText(mProvincesInfo != null ? mProvincesInfo.getProvince() : null);
        layout.addView(titleView);

        // setContentView runs again whenever the view is rebuilt, for example after coming back
        // from the back stack; without this clear, each rebuild would add the cities a second
        // time.
        mCityList.clear();
        // If either the country or the province is missing, no query runs and the list shows no
        // rows under the title.
        if (mCountryInfo != null && mProvincesInfo != null) {
            List<CityInfo> cities = CountryContentProvider.getInstance(getActivity())
                    .queryCityList(mCountryInfo.getCode(), mProvincesInfo.getCode());
            if (cities != null) {
                mCityList.addAll(cities);
            }
        }
        List<String> names = new ArrayList<>();
        for (CityInfo city : mCityList) {
            // Cities are matched by code, not by name. For example, with the current city coded
            // "4401", only the row whose code is "4401" is labelled as selected. A null code on
            // either side marks nothing.
            boolean selected = mMatchCountryProvinceInfo != null && mMatchCountryProvinceInfo.getCityInfo() != null
                    && city.getCode() != null && city.getCode().equals(mMatchCountryProvinceInfo.getCityInfo().getCode());
            // Builds the names in the order of mCityList, so the position that onItemClick gets
            // points at the right CityInfo.
            names.add(selected ? getString(R.string.screens_selected_item, city.getCity()) : city.getCity());
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
                info.setCountryInfo(mCountryInfo);
                info.setProvincesInfo(mProvincesInfo);
                info.setCityInfo(mCityList.get(position));
                ((CountrySelectActivity) getActivity()).saveCountryInfo(info);
            }
        });
        // A height of 0 with weight 1 makes the list take all the height left under the title.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
