/*
 * Shows a list of countries for the user to pick from, plus a row that fills in the user's current
 * location. onCreate reads any earlier selection from the arguments. setContentView builds the
 * views, wires the clicks and starts loading country data through CountryContentProvider. When the
 * load succeeds, the list is filled and the earlier selection is marked. Location names arrive
 * through onLocationChanged and are matched against the provider's data. The flags
 * mInitCountrySuccess and mLocationCountry let that matching run after whichever of the data load
 * and the location fix comes second. A tapped country is either saved through
 * CountrySelectActivity or opened in ProvinceSelectFragment.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetLocationResult;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses null warnings for this class. The code assumes getActivity() and the provider's
 * nested objects are non-null while it runs.
 */
@SuppressWarnings("ConstantConditions")
public class CountrySelectFragment extends BaseFragment implements AMapLocationListener {

    /**
     * This same list instance backs CountryAdapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<CountryInfo> mCountryList = new ArrayList<>();
    private ProgressBar       mLoadingProgressBar;
    private ImageView         mLocationPointView;
    private LinearLayout      mGPSLocationLayout;
    private TextView          mLocationView;
    private ListView          mCountryListView;
    private CountryAdapter    mCountryAdapter;

    /**
     * Stays null until the first successful fix, and matchCountryProvinceInfo does nothing while
     * it is null.
     */
    private String mLocationCountry;
    private String mLocationProvince;
    private String mLocationCity;

    private CountryContentProvider      mCountryContentProvider;
    private CountrySelectActivity       mCountrySelectActivity;
    /**
     * Holds the current selection, taken from the arguments or from a tapped country. It is also
     * passed on to the province screen.
     */
    private MatchCountryProvinceInfo    mMatchCountryProvinceInfo;
    /**
     * Holds the result of matching the location to the provider's data. Tapping the location row
     * saves it when it is non-null.
     */
    private MatchCountryProvinceInfo    mLocationMatchCountryProvinceInfo;

    /**
     * Set only when the data load reports code 0. Until then, location fixes are stored but not
     * matched.
     */
    private boolean mInitCountrySuccess = false;
    
    /**
     * Index of the country that matches the earlier selection, or -1 for none. The adapter marks
     * that row as selected.
     */
    private int mSelectedIndex = -1;
    private int mClickedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a CountrySelectActivity; initLocation reads its locationClient.
        mCountrySelectActivity = (CountrySelectActivity) getActivity();
        mCountryContentProvider = CountryContentProvider.getInstance(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads the key "INTENT_VALUE"; without arguments the field stays null and no row is
            // marked.
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) bundle.getParcelable("INTENT_VALUE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_select_layout, container, false);
        // Views must be found before setListener and initView use them, and initView starts the
        // asynchronous data load.
        findView(view);
        setListener();
        initView();
        return view;
    }

    private void findView(View view) {
        mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.loading_view);
        mLocationPointView = (ImageView) view.findViewById(R.id.point_view);
        mGPSLocationLayout = (LinearLayout) view.findViewById(R.id.gps_location_layout);
        mLocationView = (TextView) view.findViewById(R.id.address_view);
        mCountryListView = (ListView) view.findViewById(R.id.country_listview);
    }

    private void setListener() {
        mGPSLocationLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Empty text means nothing has been shown yet, so a tap starts locating. Once any
                // text is shown, including the permission message, a tap saves only if a match
                // exists.
                if (TextUtils.isEmpty(mLocationView.getText().toString())) {
                    initLocation();
                } else {
                    if (mLocationMatchCountryProvinceInfo != null) {
                        ((CountrySelectActivity) getActivity()).saveCountryInfo(mLocationMatchCountryProvinceInfo);
                    }
                }
            }
        });

        mCountryListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mCountryList directly because it is the list the adapter
                // displays.
                CountryInfo countryInfo = mCountryList.get(position);
                List<ProvincesInfo> provinceList = mCountryContentProvider.queryProvinceList(countryInfo.getCode());
                // A country with no provinces is final: a fresh match with only the country is
                // saved right away. Any earlier province or city is dropped.
                if (provinceList == null || provinceList.isEmpty()) {
                    mMatchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    mMatchCountryProvinceInfo.setCountryInfo(countryInfo);
                    mClickedIndex = position;
                    mCountryAdapter.notifyDataSetChanged();
                    ((CountrySelectActivity) getActivity()).saveCountryInfo(mMatchCountryProvinceInfo);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("INTENT_OBJECT", countryInfo);
                    // The earlier selection goes along so the province screen can show it.
                    bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo);
                    ProvinceSelectFragment fragment = new ProvinceSelectFragment();
                    fragment.setArguments(bundle);
                    // Added to the back stack so Back returns to this country list.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.body, fragment).commit();
                }

            }
        });
    }

    private void initView() {
        mCountryAdapter = new CountryAdapter(getActivity(), mCountryList);
        mCountryListView.setAdapter(mCountryAdapter);
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int code) {
                // Any code other than 0 leaves the list empty and mInitCountrySuccess false.
                if (code == 0) {
                    mInitCountrySuccess = true;
                    mCountryList.clear();
                    mCountryList.addAll(mCountryContentProvider.queryCountrylist());
                    for (int i = 0; i < mCountryList.size(); i++) {
                        // The loop does not break, so if codes repeat, the last matching index
                        // wins. For example, matches at 2 and 5 leave both indexes at 5.
                        if (mMatchCountryProvinceInfo != null && mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(mCountryList.get(i).getCode())) {
                            mClickedIndex = i;
                            mSelectedIndex = i;
                        }
                    }
                    mCountryAdapter.notifyDataSetChanged();
                    // Covers a location fix that arrived before the data finished loading.
                    matchCountryProvinceInfo();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        // The spinner is hidden on every callback, whether it succeeds or fails.
        mLoadingProgressBar.setVisibility(View.GONE);
        mLocationPointView.setVisibility(View.VISIBLE);
        if (null != loc && loc.getErrorCode() == 0) {
            try {
                BLLog.i("BroadLink IHC Location", "Country:" + loc.getCountry());
                BLLog.i("BroadLink IHC Location", "Province:" + loc.getProvince());
                BLLog.i("BroadLink IHC Location", "City:" + loc.getCity());
                mLocationCountry = loc.getCountry();
                mLocationProvince = loc.getProvince();
                mLocationCity = loc.getCity();
                // In Chinese, drop the last character of the province and city names
                if (!TextUtils.isEmpty(mLocationProvince) && BLCommonUtils.isZh(getActivity())) {
                    // For example, a 3-character name keeps its first 2. An empty name is left
                    // as it is.
                    mLocationProvince = mLocationProvince.substring(0, mLocationProvince.length() - 1);
                }
                if (!TextUtils.isEmpty(mLocationCity) && BLCommonUtils.isZh(getActivity())) {
                    mLocationCity = mLocationCity.substring(0, mLocationCity.length() - 1);
                }
                // If the data is not loaded yet, the names are only stored and the initView
                // callback matches them later.
                if (mInitCountrySuccess) {
                    matchCountryProvinceInfo();
                }
            } catch (Exception e) {

            }
        } else if (loc != null && (loc.getErrorCode() == 12 || loc.getErrorCode() == 13)) {
            mLocationPointView.setVisibility(View.GONE);
            mLocationView.setText(R.string.str_error_locate_permission);
        }
    }

    private void matchCountryProvinceInfo() {
        if (mLocationCountry != null) {
            // Matches by name. A null result leaves the row text unchanged.
            mLocationMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByName(mLocationCountry, mLocationProvince, mLocationCity);
            if (mLocationMatchCountryProvinceInfo != null) {
                refreshCountryView();
            }
        }
    }

    private void refreshCountryView() {
        if (mLocationMatchCountryProvinceInfo != null) {
            // The text is built from the match's country name, then a space and the province, then
            // a space and the city. For example, country "A", province "B" and city "C" give "A B
            // C", and with an empty province they give "A C".
            mLocationView.setText(mLocationMatchCountryProvinceInfo.getCountryInfo().getCountry());
            if (mLocationMatchCountryProvinceInfo.getProvincesInfo() != null
                    && !TextUtils.isEmpty(mLocationMatchCountryProvinceInfo.getProvincesInfo().getProvince())) {
                mLocationView.append(" ");
                mLocationView.append(mLocationMatchCountryProvinceInfo.getProvincesInfo().getProvince());
            }
            if (mLocationMatchCountryProvinceInfo.getCityInfo() != null
                    && !TextUtils.isEmpty(mLocationMatchCountryProvinceInfo.getCityInfo().getCity())) {
                mLocationView.append(" ");
                mLocationView.append(mLocationMatchCountryProvinceInfo.getCityInfo().getCity());
            }
        }
    }

    private void initLocation() {
        // The spinner stays visible until onLocationChanged hides it.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mLocationPointView.setVisibility(View.GONE);
        mCountrySelectActivity.locationClient.startLocation();
    }

    private class GetLocationTask extends AsyncTask<Void, Void, GetLocationResult> {
        @Override
        protected GetLocationResult doInBackground(Void... params) {
            // Runs off the main thread with error toasts turned off, so a failed request only
            // yields a null or unsuccessful result.
            BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(getContext());
            httpPostAccessor.setToastError(false);
            GetLocationResult getLocationResult = httpPostAccessor.execute(BLApiUrls.AppManager.GET_LOCATE(), null, GetLocationResult.class);
            return getLocationResult;
        }

        @Override
        protected void onPostExecute(GetLocationResult getLocationResult) {
            super.onPostExecute(getLocationResult);
            // Skips the UI update if the fragment is no longer attached to an activity.
            if (getActivity() == null) {
                return;
            }
           
            if (getLocationResult != null && getLocationResult.succeed() && getLocationResult.getLocateinfo() != null) {
                // Matches by the codes the server returned for the country, province and city.
                mLocationMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(getLocationResult.getLocateinfo().getCountry().getCode(), 
                        getLocationResult.getLocateinfo().getProvince().getCode(), getLocationResult.getLocateinfo().getCity().getCode());
                // With no local match, a match is built directly from the server's country,
                // province and city objects so the row can still show them.
                if (mLocationMatchCountryProvinceInfo == null) {
                    mLocationMatchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    mLocationMatchCountryProvinceInfo.setProvincesInfo(getLocationResult.getLocateinfo().getProvince());
                    mLocationMatchCountryProvinceInfo.setCountryInfo(getLocationResult.getLocateinfo().getCountry());
                    mLocationMatchCountryProvinceInfo.setCityInfo(getLocationResult.getLocateinfo().getCity());
                }
                refreshCountryView();
            }
        }
    }

    private class CountryAdapter extends ArrayAdapter<CountryInfo> {

        public CountryAdapter(Context context, List<CountryInfo> list) {
            // Passes 0 as the layout because getView inflates its own row layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // A new row is inflated only when there is no recycled view; a recycled view
                // reuses the holder stored in its tag.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.country_list_item_layout, null);
                holder.addressView = (TextView) convertView.findViewById(R.id.address_view);
                holder.arrowView = (TextView) convertView.findViewById(R.id.arrow_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addressView.setText(getItem(position).getCountry());
            mCountryContentProvider.containProvinceList(getItem(position).getCode());
            // Only the preselected row shows the selected text. Every other row has its text
            // cleared, because recycled rows may still hold the old text.
            if (mSelectedIndex == position) {
                holder.arrowView.setText(R.string.str_selected_location);
            } else {
                holder.arrowView.setText(null);
            }
            // mClickedIndex is reset to -1 whenever the last row is bound.
            if (position == getCount() - 1) {
                mClickedIndex = -1;
            }
            return convertView;
        }

        private class ViewHolder {
            TextView addressView;
            TextView arrowView;
        }
    }

}
