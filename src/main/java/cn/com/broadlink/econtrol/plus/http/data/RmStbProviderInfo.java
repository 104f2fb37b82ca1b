package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

public class RmStbProviderInfo implements Serializable {

    private String providername;

    public String getProvidername() {
        return providername;
    }

    public void setProvidername(String providername) {
        this.providername = providername;
    }
}
