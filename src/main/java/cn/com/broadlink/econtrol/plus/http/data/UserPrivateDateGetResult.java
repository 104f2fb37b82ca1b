/*
 * Result carrying one data string, handed back as text and null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserPrivateDateGetResult extends BaseResult {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
