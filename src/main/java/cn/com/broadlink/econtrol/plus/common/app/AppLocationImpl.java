package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import cn.com.broadlink.econtrol.plus.EControlApplication;

/**
 * One location request through the AMap location client, with the application's default options.
 * The listener hears only a fix; a failed request is dropped.
 */
public class AppLocationImpl {
    private final Context mContext;

    public AppLocationImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Asks for the phone's location once; the listener hears the fix on the main thread. */
    public void initLocation(final OnLocationChangeListener listener) {
        final AMapLocationClient client = new AMapLocationClient(mContext);
        EControlApplication app = EControlApplication.getInstance();
        if (app != null) {
            client.setLocationOption(app.getDefaultOption());
        }
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                client.onDestroy();
                if (location != null && location.getErrorCode() == 0 && listener != null) {
                    listener.onChange(new LocationInfo(location));
                }
            }
        });
        client.startLocation();
    }

    public interface OnLocationChangeListener {
        void onChange(LocationInfo info);
    }

    /**
     * A location fix: the place's names and its coordinates.
     */
    public static class LocationInfo {
        private final String country;
        private final String province;
        private final String city;
        private final String address;
        private final double latitude;
        private final double longitude;

        LocationInfo(AMapLocation location) {
            country = nonNull(location.getCountry());
            province = nonNull(location.getProvince());
            city = nonNull(location.getCity());
            address = joinAddress(country, province, city);
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        private static String nonNull(String text) {
            return text == null ? "" : text;
        }

        /** The address as its parts, largest first, without repeats (e.g. a city that is a province). */
        private static String joinAddress(String... parts) {
            StringBuilder out = new StringBuilder();
            String last = null;
            for (String part : parts) {
                if (!part.isEmpty() && !part.equals(last)) {
                    if (out.length() > 0) {
                        out.append(' ');
                    }
                    out.append(part);
                    last = part;
                }
            }
            return out.toString();
        }

        public String getCountry() {
            return country;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
