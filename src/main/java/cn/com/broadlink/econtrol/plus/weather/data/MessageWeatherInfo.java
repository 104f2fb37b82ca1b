package cn.com.broadlink.econtrol.plus.weather.data;

/**
 * EventBus event posted after a weather update: 0 when new weather is cached, -2 when the family
 * has no location, otherwise the server's error code, with its message.
 */
public class MessageWeatherInfo {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
