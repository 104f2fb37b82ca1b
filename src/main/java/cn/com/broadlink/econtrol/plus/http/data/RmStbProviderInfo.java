/*
 * Serializable bean naming one set-top box provider by name and integer id;
 * PrivateDataProviderInfo and RmStbProviderInfoResult hold lists of it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

public class RmStbProviderInfo implements Serializable {

    private String providername;

    private int providerid;

    public int getProviderid() {
        return providerid;
    }

    public void setProviderid(int providerid) {
        this.providerid = providerid;
    }

    public String getProvidername() {
        return providername;
    }

    public void setProvidername(String providername) {
        this.providername = providername;
    }
}
