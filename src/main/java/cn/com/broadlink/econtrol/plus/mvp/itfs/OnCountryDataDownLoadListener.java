package cn.com.broadlink.econtrol.plus.mvp.itfs;

/**
 * Told when the country, province and city data is ready.
 */
public interface OnCountryDataDownLoadListener {
    /** code 0: the data is loaded; any other value: it could not be loaded. */
    void onDownLoad(int code);
}
