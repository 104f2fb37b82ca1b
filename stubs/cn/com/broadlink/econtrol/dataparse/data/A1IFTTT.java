/* Stand-in for the vendor's data-parse SDK's A1IFTTT (not served by any registry), for this JVM
 * build: an air sensor's rule condition, as the app's screens read and write it (public fields). A
 * new rule has no sensor chosen (eairSensorType -1). */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

public class A1IFTTT implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The sensor: 0 temperature, 1 humidity, 2 light, 3 air quality, 4 noise; -1 none yet. */
    public int eairSensorType = -1;

    /** The direction of the condition: 0 above the value, 1 below it. */
    public int eairTrigger;

    /** The value: degrees or percent, or an index into the sensor's list of levels. */
    public int eairSensorValueInteger;
}
