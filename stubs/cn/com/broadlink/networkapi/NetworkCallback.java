/* Stand-in for the vendor SDK's NetworkCallback (not served by any registry), for this JVM build:
 * the app's hooks for reading and writing family private data, which the controller keeps. */
package cn.com.broadlink.networkapi;

public interface NetworkCallback {

    String readPrivateData(int id, String key);

    String writePrivateData(int id, String key, String content);
}
