package cn.com.broadlink.econtrol.plus.http.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A BaseResult whose payload is the JSON object in "data".
 */
public class BLDataBaseResult extends BaseResult {

    private JSONObject data;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean succeed() {
        return isSuccess();
    }

    /**
     * The "data" object read as the given class; null when there is no data.
     */
    public <T> T getDataObject(Class<T> clazz) {
        if (data == null || clazz == null) {
            return null;
        }
        return JSON.parseObject(data.toJSONString(), clazz);
    }
}
