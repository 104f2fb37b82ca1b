/* Stand-in for the vendor SDK's BLRFSwitch (not served by any registry), for this JVM build:
 * makes a new random RF switch code: "RF", frequency in MHz (2 bytes), repeat count, 3 random
 * code bytes. */
package cn.com.broadlink.broadlinkrfswitch;

import java.security.SecureRandom;

public class BLRFSwitch {

    private static final SecureRandom RANDOM = new SecureRandom();

    public BLRFCustomSwitchLearningCode getBLRFCustomSwtichLearningCode(int repeat, int frequency) {
        if (repeat <= 0 || frequency <= 0) {
            return null;
        }
        byte[] code = new byte[3];
        RANDOM.nextBytes(code);
        BLRFCustomSwitchLearningCode result = new BLRFCustomSwitchLearningCode();
        result.RFFrame = new byte[] {'R', 'F', (byte) (frequency >> 8), (byte) frequency, (byte) repeat,
                code[0], code[1], code[2]};
        return result;
    }
}
