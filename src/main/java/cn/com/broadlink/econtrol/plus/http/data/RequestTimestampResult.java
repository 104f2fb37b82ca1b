/*
 * Holds two strings from a base-result response, a timestamp and a key; both are kept as text and
 * stay null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class RequestTimestampResult extends BaseResult {

    private String timestamp;

    private String key;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
