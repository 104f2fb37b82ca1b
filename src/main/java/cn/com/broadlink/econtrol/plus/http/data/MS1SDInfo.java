/*
 * Holder of one path string, with a getter and setter and no checks.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class MS1SDInfo {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
