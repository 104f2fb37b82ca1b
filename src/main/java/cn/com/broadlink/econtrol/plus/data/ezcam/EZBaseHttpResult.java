/*
 * Response body that adds a code, desc, message id, endpoint id, detail text and an
 * EZSubAccountInfo payload to the error and message held by BaseResult.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class EZBaseHttpResult extends BaseResult {
    public EZSubAccountInfo data;

    public String code;

    public String desc;

    public String messageId;

    public String endpointid;

    public String detailMsg;

    @Override
    public String toString() {
        return "EZBaseHttpResult{" +
            "error=" + getError() +
            ", msg='" + getMsg() + '\'' +
            ", code='" + code + '\'' +
            ", desc='" + detailMsg + '\'' +
            ", accountinfo=" + data +
            '}';
    }
}
