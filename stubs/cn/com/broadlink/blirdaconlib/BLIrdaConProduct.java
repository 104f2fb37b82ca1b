/* Stand-in for the vendor SDK's BLIrdaConProduct (not served by any registry), for this JVM
 * build: what an air-conditioner code library offers (public fields, as callers use them). In
 * this build a code library file is JSON with these field names. */
package cn.com.broadlink.blirdaconlib;

public class BLIrdaConProduct {

    public String name;
    public int min_temperature;
    public int max_temperature;
    public int[] mode;
    public int mode_count;
    public int[] status;
    public int status_count;
    public int[] windspeed;
    public int windspeed_count;
    public int[] windirect;
    public int windirect_count;
}
