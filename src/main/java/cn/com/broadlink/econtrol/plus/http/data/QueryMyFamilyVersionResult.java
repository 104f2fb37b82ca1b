/*
 * Result type listing family version entries in familyinfo. The list starts empty, so the getter
 * returns an empty list until the setter replaces it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取家庭信息
 */
public class QueryMyFamilyVersionResult extends BaseResult {

    private List<MyFamilyVersionInfo> familyinfo = new ArrayList<MyFamilyVersionInfo>();

    public List<MyFamilyVersionInfo> getFamilyinfo() {
        return familyinfo;
    }

    public void setFamilyinfo(final List<MyFamilyVersionInfo> familyinfo) {
        this.familyinfo = familyinfo;
    }

}
