/*
 * Result type whose data list holds cloud air-conditioner recognition entries. The list starts
 * empty until setData replaces it.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 云库空调识别返回结果
 */
public class RmCloudAcRecognizeResult extends BaseResult {
    private List<RmCloudAcRecognizeInfo> data = new ArrayList<RmCloudAcRecognizeInfo>();

    public List<RmCloudAcRecognizeInfo> getData() {
        return data;
    }

    public void setData(final List<RmCloudAcRecognizeInfo> data) {
        this.data = data;
    }
}
