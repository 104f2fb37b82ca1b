package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * The trigger of a linkage of rule type 1, kept as JSON in LinkageInfo.characteristicinfo: the
 * device attribute events that fire it and the conditions that must hold then.
 */
public class LinkageTriggerAttributeInfo {

    private List<LinkageDevPropertyInfo> events = new ArrayList<LinkageDevPropertyInfo>();
    private LinkageConditionsInfo conditionsinfo = new LinkageConditionsInfo();

    public List<LinkageDevPropertyInfo> getEvents() {
        return events;
    }

    public void setEvents(List<LinkageDevPropertyInfo> events) {
        this.events = events;
    }

    public LinkageConditionsInfo getConditionsinfo() {
        return conditionsinfo;
    }

    public void setConditionsinfo(LinkageConditionsInfo conditionsinfo) {
        this.conditionsinfo = conditionsinfo;
    }
}
