package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A province or city of the set-top-box provider list.
 */
@DatabaseTable(tableName = "provinceCityTable")
public class ProvinceCityInfo {

    @DatabaseField(id = true)
    private long myId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String provincecode;

    @DatabaseField
    private String citycode;

    public ProvinceCityInfo() {
    }

    public long getMyId() {
        return myId;
    }

    public void setMyId(long myId) {
        this.myId = myId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvincecode() {
        return provincecode;
    }

    public void setProvincecode(String provincecode) {
        this.provincecode = provincecode;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }
}
