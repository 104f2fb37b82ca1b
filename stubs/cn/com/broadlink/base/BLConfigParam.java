/* Stand-in for the vendor SDK's BLConfigParam (not served by any registry), for this JVM build:
 * the string key/value settings handed to the init calls. */
package cn.com.broadlink.base;

import java.util.HashMap;

public class BLConfigParam extends HashMap<String, String> {
}
