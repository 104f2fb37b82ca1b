package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions that must also hold when a linkage's event fires: device attributes (property)
 * and time conditions (datetime, null when none was set).
 */
public class LinkageConditionsInfo {

    private List<LinkageDevPropertyInfo> property = new ArrayList<LinkageDevPropertyInfo>();
    private ArrayList<LinkageConditionTimeInfo> datetime;

    public List<LinkageDevPropertyInfo> getProperty() {
        return property;
    }

    public void setProperty(List<LinkageDevPropertyInfo> property) {
        this.property = property;
    }

    public ArrayList<LinkageConditionTimeInfo> getDatetime() {
        return datetime;
    }

    public void setDatetime(ArrayList<LinkageConditionTimeInfo> datetime) {
        this.datetime = datetime;
    }
}
