/*
 * Holds a response's raw JSON data object and, on request, converts it with fastjson into the
 * caller's entity class.
 */
package cn.com.broadlink.econtrol.plus.okhttp.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class BaseDataResult<T> extends BaseResult {

    private JSONObject data;

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * 获取data域的实体数据对象
     */
    public T dataInfo(Class<T> clazz) {
        // Null data or a null class yields null.
        if (data != null && clazz != null) {
            return JSON.parseObject(data.toString(), clazz);
        }
        return null;
    }

    public JSONObject getData() {
        return data;
    }
}
