/* Stand-in for the vendor SDK's BLRFCustomSwitchLearningCode (not served by any registry), for
 * this JVM build: a generated RF switch code frame (public field, as callers use it). */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFCustomSwitchLearningCode {

    public byte[] RFFrame;
}
