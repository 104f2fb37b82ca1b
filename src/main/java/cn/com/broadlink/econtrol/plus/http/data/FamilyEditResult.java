package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyEditResult extends BaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
