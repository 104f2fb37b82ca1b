/*
 * Serializable bean for one province: its display name, its numeric id and its code string, each
 * stored exactly as set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

public class ProvinceInfo implements Serializable {

    private String province;

    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long provinceid;

    private String provincecode;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public String getProvincecode() {
        return provincecode;
    }

    public void setProvincecode(String provincecode) {
        this.provincecode = provincecode;
    }
}
