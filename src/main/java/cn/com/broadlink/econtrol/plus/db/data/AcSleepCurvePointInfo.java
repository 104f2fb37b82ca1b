package cn.com.broadlink.econtrol.plus.db.data;

/**
 * One point of an air conditioner's sleep curve (see AcSleepCurve). Not a table: a curve keeps
 * its points as JSON text.
 */
public class AcSleepCurvePointInfo {

    public int hour;

    public int min;

    /** Temperature in degrees Celsius; 0 means the air conditioner is off at this point. */
    public int tem;

    /** 0 auto, 1 cool, 2 dry, 3 fan, 4 heat. */
    public int mode;

    /** 0 auto, 1 low, 2 mid, 3 high. */
    public int wind;

    public AcSleepCurvePointInfo() {
    }
}
