/*
 * Plain holder of one app's name, icon, package name and version values, filled through setters
 * and read back through getters, with no checks or logic.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.graphics.drawable.Drawable;

public class BLAppInfo {

    private String appName;

    /**
     * Holds the Drawable itself, so the image stays in memory for as long as this object is
     * referenced.
     */
    private Drawable appIcon;

    private String packageName;

    /**
     * Stays 0 until set; the string fields stay null.
     */
    private int versionCode;

    private String versionName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
