package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A province or city of the set-top-box provider list. Provinces and cities share the table, so
 * the cloud's id (myId) is not the key: a city has its province's id in parentId, a province 0.
 */
@DatabaseTable(tableName = "provinceCityTable")
public class ProvinceCityInfo {

    @DatabaseField(generatedId = true)
    private long id;

    /** The cloud's provinceid or cityid. */
    @DatabaseField
    private long myId;

    /** For a city, the myId of its province; 0 for a province. */
    @DatabaseField
    private long parentId;

    /** The name in pinyin, for the A to Z index and the city search. */
    @DatabaseField
    private String pinyin;

    @DatabaseField
    private String name;

    @DatabaseField
    private String provincecode;

    @DatabaseField
    private String citycode;

    public ProvinceCityInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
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
