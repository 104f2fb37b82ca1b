/*
 * One scene step of an S1 rule: a name, a module id, its place in the order, and the device
 * commands it runs, stored as S1CommandDevicelInfo entries.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class S1CommandSceneInfo implements Serializable {

    private String name;

    private String moduleId;

    /**
     * Primitive int, so an unset order reads as 0.
     */
    private int order;

    /**
     * Starts empty, and getContent returns this list itself, so adding to the returned list
     * changes the scene.
     */
    private List<S1CommandDevicelInfo> content = new ArrayList<S1CommandDevicelInfo>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<S1CommandDevicelInfo> getContent() {
        return content;
    }

    public void setContent(List<S1CommandDevicelInfo> content) {
        this.content = content;
    }
}
