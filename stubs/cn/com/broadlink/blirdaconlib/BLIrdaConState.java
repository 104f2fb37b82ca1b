/* Stand-in for the vendor SDK's BLIrdaConState (not served by any registry), for this JVM build:
 * the air-conditioner state an IR code is built for (public fields, as callers use them). */
package cn.com.broadlink.blirdaconlib;

public class BLIrdaConState {

    public int status;
    public int mode;
    public int temperature;
    public int wind_speed;
    public int wind_direct;
    public int hour;
    public int minute;
}
