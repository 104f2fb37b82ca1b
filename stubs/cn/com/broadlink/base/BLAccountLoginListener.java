/* Stand-in for the vendor SDK's login listener type (not served by any registry), for this JVM
 * build: each module hands one to BLAccount.addLoginListener and is told of every sign-in. */
package cn.com.broadlink.base;

public interface BLAccountLoginListener {

    void onLogin(String userid, String loginsession);
}
