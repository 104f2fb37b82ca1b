package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * The last state an IR-controlled air conditioner was sent, kept as JSON per AC so the next
 * command starts from it: power status, temperature, mode and wind speed.
 */
public class AcStatusCacheInfo {

    private int status;
    private int tem;
    private int mode;
    private int windSpeed;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTem() {
        return tem;
    }

    public void setTem(int tem) {
        this.tem = tem;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }
}
