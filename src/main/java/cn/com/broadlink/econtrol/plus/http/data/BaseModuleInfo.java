/*
 * Holds one module's basic data: an id, an icon, a name, an integer type and two free-form
 * strings, extend and extern. Each has a plain getter and setter with no checks.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * 模块基础数据的返回类
 */
public class BaseModuleInfo {
    private String moduleid;
    private String icon;
    private String name;
    /**
     * This stays 0 until it is set.
     */
    private int    moduletype;
    private String extend;
    private String extern;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(final String moduleid) {
        this.moduleid = moduleid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getModuletype() {
        return moduletype;
    }

    public void setModuletype(final int moduletype) {
        this.moduletype = moduletype;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(final String extend) {
        this.extend = extend;
    }

    public String getExtern() {
        return extern;
    }

    public void setExtern(final String extern) {
        this.extern = extern;
    }
}
