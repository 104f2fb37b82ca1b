// Stand-in for the EZVIZ camera SDK's GetCameraInfoList request bean, for this JVM (Robolectric) build only.
package com.videogo.openapi.bean.req;

/** Paging of a camera-list request. */
public class GetCameraInfoList {

    private int pageStart;
    private int pageSize;

    public int getPageStart() {
        return pageStart;
    }

    public void setPageStart(int pageStart) {
        this.pageStart = pageStart;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
