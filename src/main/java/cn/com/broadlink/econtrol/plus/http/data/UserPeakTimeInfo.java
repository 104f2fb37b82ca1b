/*
 * Bean with one string, pvetime, kept as text and null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserPeakTimeInfo {

    private String pvetime;

    public String getPvetime() {
        return pvetime;
    }

    public void setPvetime(String pvetime) {
        this.pvetime = pvetime;
    }
}
