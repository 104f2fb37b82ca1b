package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Body of the push message query: the user's latest {@code count} messages, with
 * {@code queryedflagenable} asking for each message's read flag.
 */
public class QueryNotifyPushParam {

    private String userid;
    private int count;
    private boolean queryedflagenable;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isQueryedflagenable() {
        return queryedflagenable;
    }

    public void setQueryedflagenable(boolean queryedflagenable) {
        this.queryedflagenable = queryedflagenable;
    }
}
