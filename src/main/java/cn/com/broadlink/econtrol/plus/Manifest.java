/*
 * Holds the two custom permission names, C2D_MESSAGE and MIPUSH_RECEIVE, as string constants.
 */
package cn.com.broadlink.econtrol.plus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cn.net.cloudthink.smarthome.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "cn.net.cloudthink.smarthome.permission.MIPUSH_RECEIVE";
    }
}
