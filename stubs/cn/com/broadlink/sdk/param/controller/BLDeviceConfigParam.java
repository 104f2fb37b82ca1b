/* Stand-in for the vendor SDK's BLDeviceConfigParam (not served by any registry), for this JVM build:
 * what a Wi-Fi configuration sends: the router's SSID and password, how long to wait for the device
 * (ms), and the product id of the device waiting in configuration mode (the simulated device is of
 * that product). */
package cn.com.broadlink.sdk.param.controller;

public class BLDeviceConfigParam {

    private String ssid;
    private String password;
    private int configtimeout;
    private String pid;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getConfigtimeout() { return configtimeout; }
    public void setConfigtimeout(int configtimeout) { this.configtimeout = configtimeout; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
}
